package unnamed;

/**
 * A screen part whose shown data the activity can redraw.
 */
public interface ControlCallbacks {
    void notifyData();

    void notifyItemData(int pos);
}
