package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Shared executors: io() for blocking work (network, files), main() to get back on the UI thread.
 */
public final class ExecutorProvider {
    private static ExecutorProvider instance;

    // Cached, because stream metadata readers stay busy as long as a stream plays.
    private final Executor io = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Executor main = mainHandler::post;

    private ExecutorProvider() {
    }

    public static synchronized ExecutorProvider getInstance() {
        if (instance == null) {
            instance = new ExecutorProvider();
        }
        return instance;
    }

    public Executor io() {
        return io;
    }

    public Executor main() {
        return main;
    }
}
