package unnamed;

import android.content.Context;

/**
 * The sleep timer setting in minutes; 0 means off.
 */
public final class SleepTimer {

    private SleepTimer() {
    }

    public static int getSleepMinutes(Context context) {
        return AppPrefs.getSleepMinutes(context);
    }

    public static void setSleepMinutes(Context context, int minutes) {
        AppPrefs.setSleepMinutes(context, Math.max(0, minutes));
    }
}
