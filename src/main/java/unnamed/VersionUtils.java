package unnamed;

import android.os.Build;

/**
 * Android version checks.
 */
public final class VersionUtils {

    private VersionUtils() {
    }

    /**
     * Android 13 and later: registerReceiver takes RECEIVER_EXPORTED / NOT_EXPORTED.
     */
    public static boolean hasReceiverExportFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static boolean hasNotificationChannels() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
