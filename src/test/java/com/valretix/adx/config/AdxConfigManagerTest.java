/*
 * Tests AdxConfigManager's two sync paths against the server AdServerStub runs.
 * syncAggregationConfig fills a type's ConfigProcessor and reports through a RequestCallback,
 * while syncConfig handles DSP data and reports the block id. The tests cover applying the
 * server's config, refusing a config with a missing or empty part, falling back to copies cached
 * in PrefUtil when the request fails, macro filling in DSP URLs, event reports, the banner
 * config's lifetime and the daily show limit. Each sync helper clears results, runs the looper
 * until an entry arrives and returns the first one.
 */
package com.valretix.adx.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valretix.TestSupport;
import com.valretix.adutil.network.HttpHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.banner.config.BannerConfigContainer;
import com.valretix.banner.config.BannerConfigProcessor;
import com.valretix.common.utils.PrefUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.RequestCallback;
import com.valretix.core.config.ConfigProcessor;
import com.valretix.core.helper.ShowLimitHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import adserver.AdServerStub;

@RunWith(RobolectricTestRunner.class)
public class AdxConfigManagerTest {

    private Application app;

    /** The callback's result: "complete" or the error code. */
    private final List<String> results = new ArrayList<>();
    /**
     * Records each outcome so the helpers can wait on the list; onError gives "error CODE MSG",
     * and a null message prints as "null", e.g. "error -1 null".
     */
    private final RequestCallback callback = new RequestCallback() {
        @Override
        public void onComplete(Object... params) {
            results.add("complete");
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            results.add("error " + errorCode + " " + errorMsg);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = TestSupport.init();
    }

    /**
     * Type 7 is the type whose config BannerConfigProcessor reads, as
     * bannerConfigIsKeptForItsLifeCycle shows; 1 and 2 are video and interstitial.
     */
    private String sync(int type) throws Exception {
        results.clear();
        AdxConfigManager.getInstance().syncAggregationConfig(type, "adunion", callback);
        TestSupport.await(() -> !results.isEmpty());
        return results.get(0);
    }

    /**
     * The DSP callback passes the block id, so a finished sync returns that id, e.g. "video-main".
     */
    private String syncDsp(int sspType, int type, String appKey, String blockId) throws Exception {
        results.clear();
        AdxConfigManager.getInstance().syncConfig(sspType, type, appKey, blockId, "", results::add);
        TestSupport.await(() -> !results.isEmpty());
        return results.get(0);
    }

    private static ConfigProcessor processor(int type) {
        return AdxConfigManager.getInstance().getConfigProcessor(type, "");
    }

    @Test
    public void syncAppliesTheServersConfigToTheTypesProcessor() throws Exception {
        // The expected values are the ones the server holds for BLOCK: show limit "5", two
        // third-party entries of which one is in the priority list, and an interval of 30.
        assertEquals("complete", sync(7));

        ConfigProcessor config = processor(7);
        assertEquals("5", config.getAppBlockInfo().get(TestSupport.BLOCK).getShowLimit());
        assertEquals("au-app-key", config.getThirdPartyAppInfo().get("adunion").getThirdPartyAppkey());
        assertEquals(2, config.getThirdPartyBlockInfos().get(TestSupport.BLOCK).getConfigs().size());
        assertEquals(1, config.getThirdPartyBlockInfos().get(TestSupport.BLOCK).getPrioritConfig().size());
        assertNotNull(config.getServerInfo());
        assertEquals(30, config.getGlobalConfig().getInterval());
    }

    @Test
    public void configWithAMissingOrEmptyPartIsNotApplied() throws Exception {
        // The server's own video aggregation config is read from its file, so that each cached
        // copy below differs from it by exactly one part.
        JSONObject video = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/adserver/config.json"))))
                .getJSONObject(ClientProperties.sAppKey).getJSONObject("1").getJSONObject("aggregation");
        JSONObject noServerInfo = new JSONObject(video.toString());
        noServerInfo.remove("serverInfo");
        // appBlockIdList is kept but emptied, the empty-part case, while noServerInfo drops its
        // key, the missing-part case.
        JSONObject noBlocks = new JSONObject(video.toString()).put("appBlockIdList", new JSONArray());
        // the server's interstitial config lacks parts; the request still ends
        assertEquals("interstitial-1", syncDsp(2, 2, ClientProperties.sAppKey, "interstitial-1"));
        // A null global config shows the processor was left untouched.
        assertNull(processor(2).getGlobalConfig());

        // the server refuses an unknown app key, so the cached copy is applied
        ClientProperties.sAppKey = "unknown-app";
        // For each incomplete cached copy the callback reports error -1 and no global config is
        // set, so a partial cache is not applied either.
        for (JSONObject cached : new JSONObject[]{noServerInfo, noBlocks}) {
            // video_data is the PrefUtil key the video aggregation config is cached under, as
            // failedRequestFallsBackToTheCachedConfig confirms.
            PrefUtil.putString("video_data", cached.toString());
            assertEquals("error -1 null", sync(1));
            assertNull(processor(1).getGlobalConfig());
        }
    }

    @Test
    public void failedRequestFallsBackToTheCachedConfig() throws Exception {
        // Two successful syncs first; they write the aggregation config to video_data and the DSP
        // data to dsp_video_data.
        assertEquals("complete", sync(1));
        assertEquals("video-main", syncDsp(1, 1, ClientProperties.sAppKey, "video-main"));
        assertTrue(PrefUtil.getString("video_data").contains("video-main"));
        assertTrue(PrefUtil.getString("dsp_video_data").contains("dsp-1001"));

        // With the manager dropped and the server stopped, the next requests fail, so every value
        // checked below can only come from the PrefUtil cache.
        TestSupport.resetConfigManager();
        AdServerStub.stop();
        try {
            assertEquals("complete", sync(1));
            assertTrue(processor(1).getAppBlockInfo().containsKey("video-main"));
            assertEquals("video-main", syncDsp(1, 1, ClientProperties.sAppKey, "video-main"));
            assertEquals("dsp-1001", processor(1).getAdData().getId());
        } finally {
            // Restarted in finally, so the server is running again even if an assertion failed.
            TestSupport.startServer();
        }
    }

    @Test
    public void failedRequestWithNothingCachedReportsAnError() throws Exception {
        // An unknown key is refused and nothing is cached in a fresh test, so the banner sync ends
        // in error -1 with a null message.
        ClientProperties.sAppKey = "unknown-app";
        assertEquals("error -1 null", sync(7));
        // The DSP sync still reports its block id, even though nothing was applied.
        assertEquals("interstitial-1", syncDsp(2, 2, "unknown-app", "interstitial-1"));
        assertNull(processor(2).getGlobalConfig());
        // Nothing was cached on failure, which getString reports here as an empty string.
        assertEquals("", PrefUtil.getString("interstitial_data"));
    }

    @Test
    public void dspConfigIsDecodedWithItsMacrosFilled() throws Exception {
        assertEquals("video-main", syncDsp(1, 1, ClientProperties.sAppKey, "video-main"));

        AdData adData = processor(1).getAdData();
        assertEquals("dsp-1001", adData.getId());
        // The server's URLs carry macros that are filled with the app key and, in the click URL,
        // also the package name.
        assertTrue(adData.getImageUrl().endsWith("?app=" + ClientProperties.sAppKey));
        assertTrue(adData.getClickUrl().endsWith("?app=" + ClientProperties.sAppKey + "&pkg=" + app.getPackageName()));
    }

    @Test
    public void eventReportsReachTheServerWithTheAppKey() throws Exception {
        // Output is captured from here on, because the reports appear only in what the server
        // prints.
        ByteArrayOutputStream out = TestSupport.captureOut();
        // Two syncs of the same block; the output must hold event 01 both with adId dsp-1001 and
        // ending right after eventType.
        syncDsp(1, 1, ClientProperties.sAppKey, "video-main");
        syncDsp(1, 1, ClientProperties.sAppKey, "video-main");

        String report = "\"appKey\":\"" + ClientProperties.sAppKey + "\",\"sspType\":1,\"adType\":1,"
                + "\"blockId\":\"video-main\",\"eventType\":\"01\"";
        // Reports arrive asynchronously, so the test waits for the adId form and only then checks
        // the bare form.
        TestSupport.await(() -> out.toString().contains(report + ",\"adId\":\"dsp-1001\"}"));
        assertTrue(out.toString().contains(report + "}"));
    }

    @Test
    public void bannerConfigIsKeptForItsLifeCycle() throws Exception {
        BannerConfigProcessor banner = new BannerConfigProcessor();
        // A new processor needs a refresh before any banner config is synced, and no longer needs
        // one after sync(7).
        assertTrue(banner.needRefreshConfig());
        assertEquals("complete", sync(7));
        assertFalse(banner.needRefreshConfig());

        GlobalConfig global = new GlobalConfig();
        // Both values are out of range: after setGlobalConfig, lifeCycle 1000 reads as 30 minutes
        // (1800000 ms) and supportNetworkType 5 reads as 1, and the stored banner_global_config
        // holds the raised lifeCycle.
        global.decode(new JSONObject("{\"supportNetworkType\":5,\"lifeCycle\":1000}"));
        processor(7).setGlobalConfig(global);
        assertEquals(30 * 60 * 1000, global.getLifeCycle());
        assertEquals(1, global.getSupportNetworkType());
        assertTrue(PrefUtil.getString("banner_global_config").contains("\"lifeCycle\":1800000"));
        assertFalse(banner.needRefreshConfig());

        // Backdating the timestamp 1 ms past the 1800000 ms life makes the config expire.
        global.setTimeStamp(System.currentTimeMillis() - 30 * 60 * 1000 - 1);
        assertTrue(banner.needRefreshConfig());
    }

    @Test
    public void showLimitCountsTheDaysImpressions() throws Exception {
        // Three blocks: free with showLimit 0, two with 2, and unsynced with 2 but no
        // ShowLimitHelper record ever made.
        BannerConfigContainer container = new BannerConfigContainer();
        JSONObject json = new JSONObject("{\"appBlockIdList\":[{\"ourBlockId\":\"free\",\"showLimit\":\"0\"},"
                + "{\"ourBlockId\":\"two\",\"showLimit\":\"2\"},{\"ourBlockId\":\"unsynced\",\"showLimit\":\"2\"}]}");
        container.setAppBlockInfos((List) HttpHelper.parseMediationConfig(json).get("appBlockIdList"));
        // Sync creates today's record with count 0, and the two updates bring it to 2.
        for (String id : new String[]{"free", "two"}) {
            ShowLimitHelper.syncShowLimit(id);
            ShowLimitHelper.updateShowLimit(id);
            ShowLimitHelper.updateShowLimit(id);
        }
        // true means the block may still show: free's limit 0 sets no cap, two has used 2 of 2,
        // and unsynced has no record, so getShowLimit returns null and it may not show.
        assertTrue(container.impressionLimitNew("free"));
        assertFalse(container.impressionLimitNew("two"));
        assertFalse(container.impressionLimitNew("unsynced"));

        // a record of an earlier day counts again from 0
        PrefUtil.putInt("two_showDay", 20000101);
        assertEquals(0, ShowLimitHelper.getShowLimit("two").getImpression());
        assertTrue(container.impressionLimitNew("two"));
    }
}
