/*
 * Stand-in for the Android host (Robolectric plays the device): it starts the ad server stand-in,
 * launches the app's launcher activity from its manifest as Android does, starts each activity
 * that the app starts and ends each one that finishes, runs the main looper until the splash is
 * over and the banner is shown, and prints the app's log. The README's start command runs it.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.lorvozo.ads.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import adserver.AdServerStub;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /** The activity stack, top last. */
    private static final List<ActivityController<? extends Activity>> sStack = new ArrayList<>();

    /**
     * Starts the ad server stand-in and launches the app's launcher activity.
     */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdServerStub.start(app.getString(R.string.ad_server_url));
        sStack.clear();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        if (!sStack.isEmpty()) {
            sStack.get(sStack.size() - 1).pause();
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        sStack.add(controller);
        return controller.get();
    }

    /**
     * Runs the main looper, as time passes, until done or maxMillis of real time are over.
     */
    public static void run(long maxMillis, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + maxMillis;
        Application app = RuntimeEnvironment.getApplication();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                start(next);
            }
            int top = sStack.size() - 1;
            // Only the top activity is checked, and at most one ends per pass; Android also
            // destroys a finishing activity that is not on top.
            if (top >= 0 && sStack.get(top).get().isFinishing()) {
                sStack.remove(top).pause().stop().destroy();
                if (top > 0) {
                    sStack.get(top - 1).resume();
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Activity main = launch();
        final ViewGroup banner = main.findViewById(R.id.banner_container);
        run(20000, () -> banner.getChildCount() > 0);
        System.out.println("[host] the banner container holds " + banner.getChildCount() + " view(s)");
    }
}
