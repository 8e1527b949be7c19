package com.valretix;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lorvozo.ads.R;
import com.valretix.adx.config.AdxConfigManager;
import com.valretix.banner.BannerStrategy;
import com.valretix.platform.core.PlatformStatusListener;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import adserver.AdServerStub;
import ftnn.ad.manage.ShowBanner;
import launcher.AppHost;
import net.beltanix.mob.std.dsr.ut.wrc.Nav;

/**
 * What the tests share: a fresh SDK per test (its singletons outlive a Robolectric test), the ad
 * server stand-in, waiting on the main looper, and the ad server's printed reports.
 */
public final class TestSupport {

    public static final String BLOCK = "banner-main";

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Drops the config processors, as a new process would.
     */
    public static void resetConfigManager() throws Exception {
        // The static instance outlives a Robolectric test, so it is nulled to keep configs applied
        // by an earlier test away.
        field(AdxConfigManager.class, "sInstance").set(null, null);
    }

    /**
     * Resets the SDK, initialises it as the app does and starts the ad server stand-in.
     */
    public static Application init() throws Exception {
        resetConfigManager();
        // The same goes for the banner strategy and the status receivers, which would otherwise
        // pile up across tests.
        field(BannerStrategy.class, "INSTANCE").set(null, null);
        ((List<?>) field(PlatformStatusListener.class, "mReceivers").get(PlatformStatusListener.get())).clear();
        // Clears any banner request so that callBack() does nothing until a test sets one.
        ShowBanner.setBanner(null, null, null);
        Application app = RuntimeEnvironment.getApplication();
        Nav.init(app, app.getString(R.string.app_key));
        startServer();
        return app;
    }

    public static void startServer() throws Exception {
        // The URL is read from the app's resources, so the stub listens where the app sends its
        // requests.
        AdServerStub.start(RuntimeEnvironment.getApplication().getString(R.string.ad_server_url));
    }

    /**
     * Runs the main looper until done, or fails after ten seconds.
     */
    public static void await(BooleanSupplier done) throws Exception {
        AppHost.run(10000, done);
        // Without this assert a timeout would pass silently.
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * A load listener that adds "loaded BLOCK" or "failed BLOCK CODE" to events.
     */
    public static ValretixBannerAd.AdLoadListener loadListener(final List<String> events) {
        return new ValretixBannerAd.AdLoadListener() {
            @Override
            public void onAdLoadFailed(String ourBlockId, int errorCode, String errorMsg) {
                events.add("failed " + ourBlockId + " " + errorCode);
            }

            @Override
            public void onAdLoaded(String ourBlockId) {
                events.add("loaded " + ourBlockId);
            }
        };
    }

    /**
     * Collects what is printed from now on, where the ad server stand-in prints each report.
     */
    public static ByteArrayOutputStream captureOut() {
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        final PrintStream console = System.out;
        // Everything goes to the capture, but only println(String) is echoed to the console.
        // System.out stays redirected for the rest of the run.
        System.setOut(new PrintStream(captured, true) {
            @Override
            public void println(String line) {
                console.println(line);
                super.println(line);
            }
        });
        return captured;
    }
}
