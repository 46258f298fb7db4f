/*
 * Runs one scripted session of the app as a single JUnit test. It starts a local ContentServer on
 * port 8765, optionally points the app's server URL at it, installs Host's stream behaviour and
 * launches either the single-radio activity or the package's launcher activity. Each
 * comma-separated step in -Dsteps goes through run and is followed by 1.5 s of Host.settle. Then
 * print dumps the shown texts and a PNG, and the finally block stops the streaming service before
 * the server.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.fensator.musicadelos708090gratis.XSingleRadioMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stub.server.ContentServer;
import unnamed.AppPrefs;

/**
 * Starts one screen of the app under Robolectric with the stand-in content server on this
 * machine, plays the steps given in -Dsteps, prints the texts on the screen and writes a PNG.
 * -Dscreen=multi|single, -Dserver=online (the app reads its lists from the stand-in),
 * -Dsteps="text:Radio name,wait:3000,click:btn_small_play,key:KEYCODE_MEDIA_NEXT,menu:action_sleep_mode,
 * search:query,back,rotate,offline,online,shot:name"; text: also taps a text of the shown dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class StartScreen {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentServer server = ContentServer.start(8765);
        try {
            // Only -Dserver=online rewrites the server URL; any other value leaves the app's
            // setting as it is.
            if ("online".equals(System.getProperty("server"))) {
                AppPrefs.setServerUrl(context, "http://localhost:" + server.port() + "/");
            }
            // Registered before the activity starts, so any stream it prepares already goes
            // through the host's MediaPlayer provider.
            Host.registerStreams();
            boolean single = "single".equals(System.getProperty("screen"));
            Intent intent = single ? new Intent(context, XSingleRadioMainActivity.class)
                    : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The multi screen takes its class from the launch intent's component, so it follows
            // whichever activity the manifest marks as launcher.
            Class<? extends Activity> screen = single ? XSingleRadioMainActivity.class : activityClass(intent);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            controller.windowFocusChanged(true);
            // Three real seconds let the first loads and any service starts from onCreate and
            // onResume run before the steps.
            Host.settle(3000);
            String steps = System.getProperty("steps", "");
            // The empty check matters: an empty property split on commas yields one empty step,
            // which would print a bare "step " and cost another 1.5 s of settling.
            for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
                System.out.println("step " + step);
                run(controller, step.trim());
                Host.settle(1500);
            }
            // controller.get() is read again here so that after a rotate step the recreated
            // activity is the one printed.
            print(controller.get(), single ? "single" : "multi");
        } finally {
            Host.stopService();
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static void print(Activity activity, String name) throws Exception {
        System.out.println("=== texts on " + activity.getClass().getSimpleName());
        for (String text : Host.texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        System.out.println("=== screenshot: " + Host.screenshot(activity, name).getAbsolutePath());
    }

    private static void run(ActivityController<? extends Activity> controller, String step) throws Exception {
        Activity activity = controller.get();
        // The argument is everything after the first colon, so "text:a:b" taps "a:b"; steps
        // without a colon get an empty argument.
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        if (step.startsWith("text:")) {
            Host.tap(activity, arg);
        } else if (step.startsWith("click:")) {
            activity.findViewById(id(arg)).performClick();
        } else if (step.startsWith("wait:")) {
            Host.settle(Long.parseLong(arg));
        } else if (step.startsWith("key:")) {
            // keyCodeFromString expects names like KEYCODE_MEDIA_NEXT; only the down event is
            // delivered.
            int code = KeyEvent.keyCodeFromString(arg);
            activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        } else if (step.startsWith("menu:")) {
            shadowOf(activity).clickMenuItem(id(arg));
        } else if (step.startsWith("search:")) {
            MenuItem item = ((Toolbar) activity.findViewById(id("toolbar"))).getMenu().findItem(id("action_search"));
            // Expanding first shows the SearchView; setQuery with submit true then fires its
            // query-submit listener.
            item.expandActionView();
            ((SearchView) item.getActionView()).setQuery(arg, true);
        } else if (step.equals("rotate")) {
            // recreate returns the same controller holding the new activity, which needs window
            // focus again.
            controller.recreate().windowFocusChanged(true);
        } else if (step.equals("back")) {
            activity.onBackPressed();
        } else if (step.equals("offline") || step.equals("online")) {
            Host.setNetwork(activity, step.equals("online"));
        } else if (step.startsWith("shot:")) {
            print(activity, arg);
        }
    }

    private static int id(String name) throws Exception {
        // Resolves a view or menu id by its field name in R.id; an unknown name throws
        // NoSuchFieldException.
        return unnamed.R.id.class.getField(name).getInt(null);
    }
}
