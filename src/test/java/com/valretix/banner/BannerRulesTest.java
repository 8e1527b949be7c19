/*
 * Tests the banner rules that sit below BannerStrategy: how the Prior and Normal strategies choose
 * among ready platforms, which config entries BannerConfigProcessor keeps, how
 * BannerPlatformContainer binds a platform to one block at a time and counts its daily shows, and
 * how BannerListenerReceiver merges a block's load statuses into one callback. FakePlatform
 * supplies platforms that never report, so the strategies see only the sets they are handed; the
 * last test loads a platform the container creates from an adunion bean.
 */
package com.valretix.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.valretix.TestSupport;
import com.valretix.ValretixBannerAd;
import com.valretix.adutil.network.HttpHelper;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adx.config.AdxConfigManager;
import com.valretix.banner.bean.BannerPlatformBean;
import com.valretix.banner.config.BannerConfigProcessor;
import com.valretix.banner.platform.BannerListenerReceiver;
import com.valretix.banner.platform.BannerPlatformContainer;
import com.valretix.banner.strategy.BannerChooseStrategy;
import com.valretix.banner.strategy.StrategyType;
import com.valretix.common.utils.PrefUtil;
import com.valretix.core.config.ConfigProcessor;
import com.valretix.platform.banner.BaseBannerPlatform;
import com.valretix.platform.core.PlatformStatusListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BannerRulesTest {

    /** A platform that is never loaded. */
    private static class FakePlatform extends BaseBannerPlatform {

        /**
         * Every fake uses app key "key", so its id is generateId("key", thirdBlockId), e.g.
         * "key_p1", which matches the beans built below.
         */
        FakePlatform(String thirdBlockId) {
            super("key", thirdBlockId);
        }

        /**
         * Empty, so a fake never publishes a status and its status stays 0.
         */
        @Override
        public void load(Activity activity) {
        }

        @Override
        public void show(ViewGroup container, Activity activity) {
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.init();
    }

    /**
     * Beans use the same third app key "key" as FakePlatform, so a bean and a fake with the same
     * third block id share one platform id.
     */
    private static BannerPlatformBean bean(String thirdName, String thirdBlockId, int showLimit) {
        return new BannerPlatformBean().setThirdName(thirdName).setThirdAppKey("key")
                .setThirdBlockId(thirdBlockId).setShowLimit(showLimit);
    }

    /**
     * probability weights Normal's draws and priority orders Prior's choices; the show limit of 0
     * is passed through unchanged.
     */
    private static BannerPlatformBean weighted(String thirdBlockId, double probability, int priority) {
        BannerPlatformBean bean = bean("adunion", thirdBlockId, 0);
        bean.setProbability(probability);
        bean.setPriority(priority);
        return bean;
    }

    @Test
    public void priorChoosesTheLowestIndexAmongTheReadyAndKeepsOtherBlocksBeans() {
        // Prior keeps the beans of earlier refreshConfig calls, so after both calls it knows p1,
        // p2 and p3.
        BannerChooseStrategy.Strategy prior = BannerChooseStrategy.Factory.createStrategy(StrategyType.Prior);
        prior.refreshConfig(new HashSet<>(Arrays.asList(weighted("p1", 0, 2), weighted("p2", 0, 1))));
        prior.refreshConfig(Collections.singleton(weighted("p3", 0, 0)));
        FakePlatform p1 = new FakePlatform("p1");
        FakePlatform p2 = new FakePlatform("p2");
        FakePlatform p3 = new FakePlatform("p3");

        // The lowest priority value among the ready wins: p2 (1) over p1 (2), then p3 (0) over
        // both, while a platform without a bean gives null.
        assertSame(p2, prior.choose(new HashSet<>(Arrays.asList(p1, p2))));
        assertSame(p3, prior.choose(new HashSet<>(Arrays.asList(p1, p2, p3))));
        assertNull(prior.choose(Collections.singleton(new FakePlatform("other"))));
    }

    @Test
    public void normalDrawsWeightedByProbability() {
        BannerChooseStrategy.Strategy normal = BannerChooseStrategy.Factory.createStrategy(StrategyType.Normal);
        // n1 weighs 0.9 and n2 0.1, and the no-bean platform must never be drawn.
        normal.refreshConfig(new HashSet<>(Arrays.asList(weighted("n1", 0.9, 0), weighted("n2", 0.1, 0))));
        FakePlatform n1 = new FakePlatform("n1");
        Set<BaseBannerPlatform> ready = new HashSet<>(Arrays.asList(n1, new FakePlatform("n2"),
                new FakePlatform("no-bean")));

        int n1Count = 0;
        // 1000 draws expect about 900 for n1 with a standard deviation near 9.5, so the window 820
        // to 970 lies more than seven deviations out on each side.
        for (int i = 0; i < 1000; i++) {
            BaseBannerPlatform chosen = normal.choose(ready);
            assertFalse(chosen.getId().endsWith("no-bean"));
            n1Count += chosen == n1 ? 1 : 0;
        }
        assertTrue("n1 chosen " + n1Count, n1Count > 820 && n1Count < 970);
    }

    @Test
    public void rateOutsideZeroToOneIsDropped() throws Exception {
        // before a config is applied there is no platform of either type
        assertTrue(new BannerConfigProcessor().getConfigs("b", StrategyType.Normal).isEmpty());
        assertTrue(new BannerConfigProcessor().getConfigs("b", StrategyType.Prior).isEmpty());

        // Four entries with rates 0, 0.5, 1 and 1.2; the assert shows 0 and 1.2 are dropped and 1
        // is kept, so the kept range is above 0 and up to 1.
        JSONObject json = new JSONObject("{\"globalConfig\":{},"
                + "\"thirdPartyAppInfo\":[{\"thirdPartyName\":\"adunion\",\"thirdPartyAppkey\":\"k\"}],"
                + "\"thirdBlockList\":[{\"blockId\":\"b\",\"configs\":["
                + "{\"thirdPartyName\":\"adunion\",\"thirdBlockId\":\"zero\",\"rate\":0},"
                + "{\"thirdPartyName\":\"adunion\",\"thirdBlockId\":\"half\",\"rate\":0.5},"
                + "{\"thirdPartyName\":\"adunion\",\"thirdBlockId\":\"one\",\"rate\":1},"
                + "{\"thirdPartyName\":\"adunion\",\"thirdBlockId\":\"over\",\"rate\":1.2}]}]}");
        Map<String, Object> map = HttpHelper.parseMediationConfig(json);
        // The config goes straight into the type 7 processor without a sync, parsed by the same
        // HttpHelper routine the other tests use.
        ConfigProcessor config = AdxConfigManager.getInstance().getConfigProcessor(7, "");
        config.setThirdPartyAppInfos((List) map.get("thirdPartyAppInfo"));
        config.setThirdPartyBlockInfos((List) map.get("thirdBlockList"));
        config.setGlobalConfig((GlobalConfig) map.get("globalConfig"));

        Set<String> kept = new HashSet<>();
        // A new BannerConfigProcessor reads the type 7 config set above.
        for (BannerPlatformBean bean : new BannerConfigProcessor().getConfigs("b", StrategyType.Normal)) {
            kept.add(bean.getThirdBlockId());
        }
        assertEquals(new HashSet<>(Arrays.asList("half", "one")), kept);
    }

    @Test
    public void platformIsBoundToOneBlockAtATime() {
        BannerPlatformContainer container = new BannerPlatformContainer();
        // A gets a Prior and a Normal bean for different third blocks, while B's Normal bean names
        // the same "shared" block as A's Prior bean and so the same id key_shared.
        container.createPlatforms("A", Collections.singleton(bean("adunion", "shared", 0).setType(StrategyType.Prior)));
        container.createPlatforms("A", Collections.singleton(bean("adunion", "own", 0).setType(StrategyType.Normal)));
        container.createPlatforms("B", Collections.singleton(bean("adunion", "shared", 0).setType(StrategyType.Normal)));
        String shared = BaseBannerPlatform.generateId("key", "shared");
        // the Normal entries don't take the place of the Prior ones
        assertEquals(2, container.getPlatforms("A").size());

        // While A holds shared, B finds no free platform, and a bind by B does not take it over.
        container.bind("A", shared);
        assertTrue(container.getNoBindPlatforms("B").isEmpty());
        container.bind("B", shared);
        assertTrue(container.getPlatform(shared).isBindByBlock("A"));

        // Unbinding frees the platform for B again.
        container.unbind(shared);
        assertEquals(1, container.getNoBindPlatforms("B").size());
    }

    @Test
    public void loadResultsOfTheBlocksPlatformsAreMergedIntoOne() {
        final List<String> events = new ArrayList<>();
        ValretixBannerAd.AdLoadListener listener = TestSupport.loadListener(events);
        BannerListenerReceiver receiver = new BannerListenerReceiver();
        receiver.registerLoadReceiver("A", listener, 2);
        receiver.registerLoadReceiver("B", listener, 2);
        // A's three failures give one "failed A 1001"; B's first 11 after a 12 gives one "loaded
        // B", and neither the second 11 nor the last 12 adds an event.
        int[][] codes = {{12, 12, 12}, {12, 11, 11, 12}};
        String[] blocks = {"A", "B"};
        for (int i = 0; i < 2; i++) {
            for (int code : codes[i]) {
                // Codes 11 and 12 are load statuses because both are at most 12.
                PlatformStatusListener.get().publish(new PlatformStatusListener.StatusBean(blocks[i], "p", code, null));
            }
        }

        assertEquals(Arrays.asList("failed A 1001", "loaded B"), events);
    }

    @Test
    public void platformsDailyShowCountStartsAgainOnANewDay() {
        BannerPlatformContainer container = new BannerPlatformContainer();
        // A show limit of 1 means a single show uses up the day.
        container.createPlatforms("A", Collections.singleton(bean("adunion", "once", 1).setType(StrategyType.Normal)));
        String id = BaseBannerPlatform.generateId("key", "once");
        container.bind("A", id);
        // The load needs an activity, and idling the main looper lets it complete so the platform
        // counts as ready.
        container.getPlatform(id).load(Robolectric.buildActivity(Activity.class).setup().get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, container.getReadyPlatforms("A").size());

        // One show reaches the limit of 1, so no platform of A is ready.
        container.increaseShowCount(id);
        assertTrue(container.getReadyPlatforms("A").isEmpty());

        // a count stamped on another day, e.g. 31 December seen on 1 January, starts again
        Calendar now = Calendar.getInstance();
        // This key holds month (0-based) * 100 + day, so 31 December is 11 * 100 + 31 = 1131.
        int today = now.get(Calendar.MONTH) * 100 + now.get(Calendar.DATE);
        // Stamps a day other than today: 1131, or 1130 when today is 31 December; the stored count
        // then no longer applies.
        PrefUtil.putInt(id + "TimeKey", today == 1131 ? 1130 : 1131);
        // With the count stamped on another day, the platform is ready again.
        assertEquals(1, container.getReadyPlatforms("A").size());
    }
}
