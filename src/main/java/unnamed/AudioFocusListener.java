package unnamed;

/**
 * Audio focus changes reported by AudioFocusHelper.
 */
public interface AudioFocusListener {
    void onFocusLossTransient(boolean canDuck);

    void onFocusGained();

    void onFocusLost();
}
