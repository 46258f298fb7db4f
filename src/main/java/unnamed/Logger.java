/*
 * Writes debug-level messages through android.util.Log.
 */
package unnamed;

import android.util.Log;

/**
 * Debug logging.
 */
public final class Logger {

    private Logger() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
