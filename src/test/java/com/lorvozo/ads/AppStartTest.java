/*
 * Robolectric tests of app start-up. They check that AppHost.launch initialises the SDK with the
 * app_key resource, that the splash screen shows its ad and finishes after its delay, and that the
 * banner request reaches the launcher's container whether the splash succeeds or fails. Each test
 * starts from TestSupport.init and then nulls the SDK context and key, so only the launch can set
 * them again.
 */
package com.lorvozo.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.valretix.TestSupport;
import com.valretix.core.ClientProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import ftnn.ad.manage.ShowSplash;
import launcher.AppHost;
import net.beltanix.mob.std.dsr.ut.wrc.Nav;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.init();
        // init has just set both values; clearing them makes the first test prove that the launch
        // sets them itself.
        ClientProperties.sApplicationContext = null;
        ClientProperties.sAppKey = null;
    }

    @Test
    public void startInitialisesTheSdkWithTheAppKey() throws Exception {
        AppHost.launch();

        assertSame(app, ClientProperties.sApplicationContext);
        assertEquals(app.getString(R.string.app_key), ClientProperties.sAppKey);

        // A second call with a null context and another key must leave both values exactly as the
        // launch set them.
        Nav.init(null, "other-key");
        assertSame(app, ClientProperties.sApplicationContext);
        assertEquals(app.getString(R.string.app_key), ClientProperties.sAppKey);
    }

    @Test
    public void splashShowsItsAdThenFinishesWhenDismissed() throws Exception {
        AppHost.launch();
        // The launch starts the splash, and its intent is passed on below so SplashActivity sees
        // what the launch gave it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        ViewGroup container = splash.findViewById(R.id.layout_splash_container);
        assertEquals(1, container.getChildCount());
        assertFalse(splash.isFinishing());

        // Five seconds of virtual time on the main looper run the splash's delayed dismissal,
        // which empties the container and finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, container.getChildCount());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void bannerIsShownInTheLauncherAfterTheSplash() throws Exception {
        Activity main = AppHost.launch();
        final ViewGroup banner = main.findViewById(R.id.banner_container);

        // The banner arrives asynchronously; await runs the looper for up to ten seconds until the
        // container has a child.
        TestSupport.await(() -> banner.getChildCount() > 0);
        assertEquals(1, banner.getChildCount());
    }

    @Test
    public void failedSplashStillRunsTheBannerRequestAndFinishes() throws Exception {
        Activity main = AppHost.launch();
        // Takes the splash intent the launch started off the queue, so this test builds its own
        // SplashActivity without it.
        shadowOf(app).getNextStartedActivity();
        // An empty position id makes the splash finish at once with an empty container, yet the
        // banner request saved by the launch must still run.
        ShowSplash.splashId = "";

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        assertEquals(0, ((ViewGroup) splash.findViewById(R.id.layout_splash_container)).getChildCount());

        final ViewGroup banner = main.findViewById(R.id.banner_container);
        TestSupport.await(() -> banner.getChildCount() > 0);
    }
}
