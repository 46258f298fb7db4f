/*
 * Uses the deprecated stream-type focus API. One listener instance is created in the constructor
 * and passed to both the request and the abandon call, because the platform matches the two by
 * that instance. Focus changes are translated into AudioFocusListener callbacks, and a transient
 * loss also reports whether ducking is allowed.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons music audio focus and maps focus changes to an AudioFocusListener.
 */
@SuppressWarnings("deprecation")
public class AudioFocusHelper {
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener focusChangeListener;

    public AudioFocusHelper(Context context, AudioFocusListener listener) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        focusChangeListener = focusChange -> {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    listener.onFocusGained();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    listener.onFocusLost();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    listener.onFocusLossTransient(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    listener.onFocusLossTransient(true);
                    break;
                // Any other focus code is ignored.
                default:
                    break;
            }
        };
    }

    /**
     * Returns true when the focus was granted.
     */
    public boolean requestFocus() {
        // A missing AudioManager counts as a refusal, so callers get false exactly as if the
        // request had been denied.
        return audioManager != null && audioManager.requestAudioFocus(focusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonFocus() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(focusChangeListener);
        }
    }
}
