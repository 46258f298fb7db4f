package unnamed;

/**
 * Work to run once an ad has been shown or skipped.
 */
public interface AdCallback {
    void execute();
}
