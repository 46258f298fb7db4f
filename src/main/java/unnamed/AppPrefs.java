/*
 * Static accessors over one private SharedPreferences file. Each getter supplies its own default
 * when its key is missing. Each setter writes through edit().apply(), which saves in the
 * background, but the next read sees the new value at once. setKeepScreenOn is the one method here
 * that stores nothing; it only changes a flag on the activity's window.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.WindowManager;

import java.util.Locale;

/**
 * The app's settings, kept in one SharedPreferences file.
 */
public final class AppPrefs {
    private static final String FILE = "app_prefs";

    private AppPrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static void setKeepScreenOn(Context context, boolean keepOn) {
        // A context that is not an Activity, such as a service or the application, is ignored
        // without notice. The flag lasts only as long as that window does.
        if (context instanceof Activity) {
            if (keepOn) {
                ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    public static String getGradientStart(Context context) {
        return prefs(context).getString("gradient_start", null);
    }

    public static String getGradientEnd(Context context) {
        return prefs(context).getString("gradient_end", null);
    }

    public static void setGradient(Context context, String start, String end) {
        prefs(context).edit().putString("gradient_start", start).putString("gradient_end", end).apply();
    }

    public static long getThemeId(Context context) {
        // -1 means no theme has been chosen yet. Stored ids come from ThemeModel.getId through
        // FavoriteHelper.
        return prefs(context).getLong("theme_id", -1);
    }

    public static void setThemeId(Context context, long id) {
        prefs(context).edit().putLong("theme_id", id).apply();
    }

    public static boolean isRated(Context context) {
        return prefs(context).getBoolean("rated", false);
    }

    public static void setRated(Context context, boolean rated) {
        prefs(context).edit().putBoolean("rated", rated).apply();
    }

    /**
     * True while the single-radio screen runs.
     */
    public static boolean isAppRunning(Context context) {
        return prefs(context).getBoolean("app_running", false);
    }

    public static void setAppRunning(Context context, boolean running) {
        prefs(context).edit().putBoolean("app_running", running).apply();
    }

    public static String getCountryCode(Context context) {
        // With no stored code, the default locale's country is used, which is an empty string when
        // that locale has no country.
        return prefs(context).getString("country_code", Locale.getDefault().getCountry());
    }

    /**
     * When set, the app reads its lists from the content server at this URL.
     */
    public static String getServerUrl(Context context) {
        // null means no server has been set.
        return prefs(context).getString("server_url", null);
    }

    public static void setServerUrl(Context context, String url) {
        prefs(context).edit().putString("server_url", url).apply();
    }

    public static int getSleepMinutes(Context context) {
        // In minutes; 0 when nothing has been stored.
        return prefs(context).getInt("sleep_minutes", 0);
    }

    public static void setSleepMinutes(Context context, int minutes) {
        prefs(context).edit().putInt("sleep_minutes", minutes).apply();
    }
}
