/*
 * Robolectric tests that drive the BannerStrategy singleton through load and chooseAndShow, with a
 * bare FrameLayout standing in for the screen. Both listeners write their callbacks as short
 * strings into one shared events list, and each test asserts on that list. The load, show and
 * close helpers hide the waiting and view digging, so a test reads as a sequence of rounds.
 * Because BannerStrategy is a singleton, a show only displays something after a load of the same
 * block, and show counts carry over between calls within a test.
 */
package com.valretix.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valretix.TestSupport;
import com.valretix.ValretixBannerAd;
import com.valretix.core.ClientProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric supplies the Activity, the views and the main looper on the JVM, and every helper
 * here depends on them.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerStrategyTest {

    private static final String BLOCK = TestSupport.BLOCK;

    /**
     * Shared by the load listener and the show listener; load and show clear it first, so each
     * assertion sees only the events of its own call.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private ViewGroup container;

    /**
     * The expected entries take the form "loaded <block>" or "failed <block> <code>", as the
     * assertions below show.
     */
    private final ValretixBannerAd.AdLoadListener loadListener = TestSupport.loadListener(events);

    /**
     * Each callback is recorded with a fixed word, and errors carry their code, so a failed show
     * reads as "error 5003".
     */
    private final ValretixBannerAd.AdInteractionListener showListener = new ValretixBannerAd.AdInteractionListener() {
        @Override
        public void onAdClicked(String ourBlockId) {
            events.add("clicked");
        }

        @Override
        public void onAdClose(String ourBlockId) {
            events.add("closed");
        }

        @Override
        public void onAdDisplay(String ourBlockId) {
            events.add("displayed");
        }

        @Override
        public void onAdError(String ourBlockId, int errorCode, String errorMsg) {
            events.add("error " + errorCode);
        }
    };

    @Before
    public void setUp() throws Exception {
        TestSupport.init();
        // setup() takes the activity through create, start and resume, so it can back the views;
        // the container is never attached to its window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
    }

    /** Loads the block and lets every platform answer. */
    private void load(String blockId) throws Exception {
        events.clear();
        BannerStrategy.getInstance().load(blockId, activity, loadListener);
        // await returns as soon as the first load event arrives, and the idle then runs whatever
        // is still posted to the main looper, so later platform answers land before the next show.
        TestSupport.await(() -> !events.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the block; the position id of the banner shown, or the error. */
    private String show() {
        events.clear();
        BannerStrategy.getInstance().chooseAndShow(BLOCK, container, activity, showListener);
        // Any outcome other than exactly one "displayed" is returned as the list's text, for
        // example "[error 5003]", so tests compare errors and position ids in the same way.
        if (!events.equals(Arrays.asList("displayed"))) {
            return events.toString();
        }
        // The banner is the container's first child, and its child 0 is the text view; a text of
        // "Banner ad banner-top" yields "banner-top".
        TextView text = (TextView) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
        return text.getText().toString().replace("Banner ad ", "");
    }

    /**
     * Child 1 of the banner is the close button, which removes the banner from the container and
     * reports the close.
     */
    private void close() {
        ((ViewGroup) container.getChildAt(0)).getChildAt(1).performClick();
    }

    @Test
    public void loadFetchesTheConfigAndLoadsTheBlocksPlatforms() throws Exception {
        assertFalse(BannerStrategy.getInstance().isLoadSuccessful(BLOCK));
        load(BLOCK);

        assertEquals(Arrays.asList("loaded " + BLOCK), events);
        assertTrue(BannerStrategy.getInstance().isLoadSuccessful(BLOCK));
    }

    @Test
    public void unknownBlockFailsToLoadAndUnloadedBlockFailsToShow() throws Exception {
        // shown before any load, the block has no config yet and so no shows left
        assertEquals("[error 5003]", show());

        load("no-such-block");
        assertEquals(Arrays.asList("failed no-such-block 4001"), events);

        // Once a config has been fetched, showing the still unloaded block gives 1001 rather than
        // the 5003 seen before any load.
        assertEquals("[error 1001]", show());

        // parsed now without a refresh, the block still gets its Prior and its Normal platforms
        load(BLOCK);
        assertEquals("banner-top", show());
        close();
        // The pick among the weighted platforms is not fixed, so either position id is accepted.
        assertTrue(Arrays.asList("banner-a", "banner-b").contains(show()));
    }

    @Test
    public void failedConfigRefreshFailsTheLoad() throws Exception {
        // An app key missing from the server's config makes the config request fail, and the load
        // reports 500101.
        ClientProperties.sAppKey = "unknown-app";
        load(BLOCK);

        assertEquals(Arrays.asList("failed " + BLOCK + " 500101"), events);
    }

    @Test
    public void showPutsTheChosenBannerInTheContainerAndReportsItsEvents() throws Exception {
        load(BLOCK);
        assertEquals("banner-top", show());

        // A click on the banner view itself gives "clicked"; close then removes it, which leaves
        // the container empty.
        container.getChildAt(0).performClick();
        close();
        assertEquals(Arrays.asList("displayed", "clicked", "closed"), events);
        assertEquals(0, container.getChildCount());

        // the closed platform is unbound, so one of the weighted ones is shown next
        assertTrue(Arrays.asList("banner-a", "banner-b").contains(show()));
    }

    @Test
    public void showLimitsOfThePlatformAndTheBlockHold() throws Exception {
        List<String> shown = new ArrayList<>();
        // Trace of five rounds: shows 1 to 3 are banner-top, which reaches that platform's limit
        // of 3; shows 4 and 5 fall to the weighted platforms; a sixth show goes over the block's
        // limit of 5.
        for (int i = 0; i < 5; i++) {
            // Each round loads again before showing, because a show after a close with no reload
            // goes to a weighted platform, as the previous test shows.
            load(BLOCK);
            shown.add(show());
            close();
        }
        // the prior platform shows 3 times a day, the block 5 times
        assertEquals(Arrays.asList("banner-top", "banner-top", "banner-top"), shown.subList(0, 3));
        assertFalse(shown.subList(3, 5).contains("banner-top"));

        load(BLOCK);
        assertEquals("[error 5003]", show());
    }
}
