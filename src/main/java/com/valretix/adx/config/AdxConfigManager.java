/*
 * Loads ad configuration for each ad type and keeps one ConfigProcessor per type in a map that is
 * filled on demand. Each public sync method makes sure a processor exists, posts a request report,
 * then asks HttpHelper for the config. A live aggregation response (sspType 2) is unpacked into
 * global, block, third-party and server settings on the processor. Any other sspType has its
 * config decoded into AdData, macro-replaced and stored. When the network fails or returns
 * unusable data, the JSON cached in preferences for video, interstitial or native types is parsed
 * the same way. The outcome reaches the caller through a RequestCallback or an
 * AdConfigRequestListener.
 */
package com.valretix.adx.config;

import android.text.TextUtils;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.AdRequestStateListener;
import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.network.HttpHelper;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adutil.parser.ServerInfo;
import com.valretix.adutil.utils.MacroReplace;
import com.valretix.banner.config.BannerConfigContainer;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PrefUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.RequestCallback;
import com.valretix.core.config.ConfigProcessor;
import com.valretix.core.config.InterstitialConfigManager;
import com.valretix.core.config.NativeConfigManager;
import com.valretix.core.config.SplashConfigManager;
import com.valretix.core.config.VideoConfigManager;
import com.valretix.listener.AdConfigRequestListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AdxConfigManager {

    private static final String TAG = "ValretixAds_AdxConfigManager";


    private static volatile AdxConfigManager sInstance;

    /**
     * Entries are put only under the boxed Integer ad type, so at most one processor exists per
     * type and every block of that type shares it.
     */
    private HashMap<Object, ConfigProcessor> mProcessorMap = new HashMap<>();

    /**
     * 私有构造
     */
    private AdxConfigManager() {
    }

    /**
     * Aggregation-only fetch with sspType fixed to 2, which reports through a RequestCallback
     * instead of a block listener. A config that setAggregationConfig rejects goes straight to
     * callback.onError here, with no cache retry.
     */
    private void doGetAggregationConfig(final int type, String appKey, final String blockId, String blockExtra, final RequestCallback callback) {
        HttpHelper.getInstance().getConfig(2, type, appKey, blockId, blockExtra, new AdRequestStateListener() {

            @Override
            public void onRequestStart() {
            }

            @Override
            public void onRequestSuccess(int type, Map<String, Object> map) {
                // A null or empty result is handled like a network failure, so the cached config
                // is tried.
                if (map == null || map.isEmpty()) {
                    onRequestFailed(type, ValretixAdsError.CONFIG_ERROR);
                } else {
                    try {
                        setAggregationConfig(type, map, callback);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.e(TAG, "[type=" + type + "] Failed to setup the ads config, error msg: " + e.toString());
                        // An exception while unpacking the live config also falls back to the
                        // cache instead of going straight to the caller.
                        onRequestFailed(type, ValretixAdsError.CONFIG_DATA_ERROR);
                    }
                }
            }

            @Override
            public void onRequestFailed(int type, ValretixAdsError error) {
                LogUtil.i(TAG, "[type=" + type + "] Failed to load network ads config, the error message is " + error);
                // 尝试使用缓存
                String originCache = getCacheConfig(2, type, blockId);
                // The cache is read with sspType 2, so only the video_data, interstitial_data or
                // native_data keys apply here; any other type gets an empty string and ends in
                // onError.
                if (!TextUtils.isEmpty(originCache)) {
                    try {
                        JSONObject configJson = new JSONObject(originCache);
                        // The cached JSON goes through the same mediation parser, producing the
                        // map shape that setAggregationConfig reads.
                        Map<String, Object> map = HttpHelper.parseMediationConfig(configJson);
                        setAggregationConfig(type, map, callback);
                    } catch (Exception exception) {
                        LogUtil.e(TAG, "[type=" + type + "] Failed to setup the ads config, error msg: " + exception.toString());
                        if (callback != null) {
                            // The caller gets only -1 and a null message; the cause is in the log
                            // alone.
                            callback.onError(-1, null);
                        }
                    }
                } else {
                    LogUtil.d(TAG, "[type=" + type + "] Failed to load ads config, local cache is empty.");
                    if (callback != null) {
                        callback.onError(-1, null);
                    }
                }
            }
        });
    }

    /**
     * Maps an ad type and SSP kind to a preference key and returns the stored string. Only types
     * 1, 2 and 5 have keys; any other type returns the empty string, which callers treat as no
     * cache. For DSP native the blockId is appended to the key, e.g. blockId "b7" reads
     * "dsp_native_datab7", so each native block keeps its own cache.
     */
    private String getCacheConfig(int sspType, int type, String blockId) {
        String configCache = "";
        switch (type) {
            case 1:
                // 读取缓存
                if (sspType == 2) {
                    configCache = PrefUtil.getString("video_data");
                } else {
                    configCache = PrefUtil.getString("dsp_video_data");
                }
                break;
            case 2:
                // 读取缓存
                if (sspType == 2) {
                    configCache = PrefUtil.getString("interstitial_data");
                } else {
                    configCache = PrefUtil.getString("dsp_interstitial_data");
                }
                break;
            case 5:
                // 读取缓存
                if (sspType == 2) {
                    configCache = PrefUtil.getString("native_data");
                } else {
                    configCache = PrefUtil.getString("dsp_native_data" + blockId);
                }
                break;
            default:

                break;
        }
        return configCache;
    }

    /**
     * Loads config for sspType 2 (aggregation) or any other value (DSP). Every path ends in
     * listener.onFinished(blockId), so the caller is released even on failure.
     */
    private void getConfig(final int sspType, final int type, String appKey, final String blockId, String blockExtra, final AdConfigRequestListener listener) {
        HttpHelper.getInstance().getConfig(sspType, type, appKey, blockId, blockExtra, new AdRequestStateListener() {

            @Override
            public void onRequestStart() {
            }

            @Override
            public void onRequestSuccess(int type, Map<String, Object> map) {
                // An empty result takes the cache path, the same as a failed request.
                if (map == null || map.isEmpty()) {
                    onRequestFailed(type, ValretixAdsError.CONFIG_ERROR);
                } else {
                    try {
                        // sspType 2 unpacks the mediation map; any other value expects the DSP
                        // config as a JSONObject under the "AdData" key.
                        if (sspType == 2) {
                            setAggregationConfig(type, map, new RequestCallback() {
                                @Override
                                public void onComplete(Object... params) {
                                    if (listener != null) {
                                        listener.onFinished(blockId);
                                    }
                                }

                                // A rejected network aggregation config goes to the cache
                                // fallback, which always ends in onFinished.
                                @Override
                                public void onError(int errorCode, String errorMsg) {
                                    onRequestFailed(type, ValretixAdsError.CONFIG_DATA_ERROR);
                                }
                            });
                        } else {
                            // A value of another type makes this cast throw, and the catch below
                            // turns that into the cache fallback.
                            JSONObject adData = (JSONObject) map.get("AdData");
                            if (adData == null) {
                                // A missing AdData entry is treated like bad data and also tries
                                // the cache.
                                onRequestFailed(type, ValretixAdsError.CONFIG_DATA_ERROR);
                            } else {
                                setDspConfig(type, blockId, adData, listener);
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e(TAG, "Failed to setup the ads config, error msg: " + e.getMessage());
                        onRequestFailed(type, ValretixAdsError.CONFIG_DATA_ERROR);
                    }
                }
            }

            @Override
            public void onRequestFailed(int type, ValretixAdsError error) {
                LogUtil.i(TAG, "onRequestFailed:adType=" + type + "error=" + error);
                // 尝试使用缓存
                String configCache = getCacheConfig(sspType, type, blockId);
                // Unlike the aggregation-only path, the cache key here depends on sspType, so DSP
                // requests read the dsp_* keys.
                if (!TextUtils.isEmpty(configCache)) {
                    try {
                        JSONObject configJson = new JSONObject(configCache);
                        // Cached aggregation JSON is parsed as a mediation config, while cached
                        // DSP JSON is passed to setDspConfig as is and decoded directly as AdData,
                        // with no AdData wrapper key.
                        if (sspType == 2) {
                            Map<String, Object> map = HttpHelper.parseMediationConfig(configJson);
                            setAggregationConfig(type, map, new RequestCallback() {
                                @Override
                                public void onComplete(Object... params) {
                                    if (listener != null) {
                                        listener.onFinished(blockId);
                                    }
                                }

                                // A rejected cached config ends the flow: the listener is released
                                // and nothing further is tried.
                                @Override
                                public void onError(int errorCode, String errorMsg) {
                                    if (listener != null) {
                                        listener.onFinished(blockId);
                                    }
                                }
                            });
                        } else {
                            setDspConfig(type, blockId, configJson, listener);
                        }
                    } catch (Exception e) {
                        LogUtil.e(TAG, "Failed to setup the ads config, error msg: " + e.getMessage());
                        if (listener != null) {
                            listener.onFinished(blockId);
                        }
                    }
                } else {
                    LogUtil.d(TAG, "Failed to load ads config, local cache is empty.");
                    if (listener != null) {
                        listener.onFinished(blockId);
                    }
                }
            }
        });
    }

    /**
     * Double-checked lazy init. sInstance is volatile, so no thread sees a partly built instance.
     */
    public static AdxConfigManager getInstance() {
        if (sInstance == null) {
            synchronized (AdxConfigManager.class) {
                if (sInstance == null) {
                    sInstance = new AdxConfigManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Posts a config-request report with event type "01". Aggregation reports carry only the SSP
     * and ad type; every other sspType is reported as SSP 1 with the block id plus the extra
     * fields that AdxReportHelper adds for the type.
     */
    private void reportRequestConfig(int sspType, int type, String blockId) {
        if (sspType == 2) {
            ReportHelper.Builder builder = new ReportHelper.Builder()
                    .setSspType(2)
                    .setAdType(type)
                    .setEventType("01");
            ReportHelper.getInstance().postReport(builder);
        } else {
            ReportHelper.Builder builder = new ReportHelper.Builder()
                    .setSspType(1)
                    .setAdType(type)
                    .setBlockId(blockId)
                    .setEventType("01");
            ReportHelper.getInstance().postReport(AdxReportHelper.addExtraInfo(type, builder));
        }
    }

    /**
     * Installs a parsed mediation config on the type's processor. All five parts must be present
     * and all three lists non-empty; otherwise no setter runs and callback.onError(-1, null)
     * fires, so a partial config never replaces the one already on the processor.
     */
    private void setAggregationConfig(int type, Map<String, Object> map, RequestCallback callback) {
        // These are unchecked casts: a value of the wrong type throws ClassCastException, which
        // each caller catches and turns into a cache fallback or an error.
        GlobalConfig globalConfig = (GlobalConfig) map.get("globalConfig");
        List appBlockIdList = (List) map.get("appBlockIdList");
        List thirdPartyAppInfoList = (List) map.get("thirdPartyAppInfo");
        List thirdPartyBlockInfoList = (List) map.get("thirdBlockList");
        ServerInfo serverInfo = (ServerInfo) map.get("serverInfo");

        // The empty blockId has no effect on the lookup, which is keyed by type alone.
        ConfigProcessor configProcessor = getConfigProcessor(type, "");
        if (configProcessor != null) {
            if (globalConfig == null || appBlockIdList == null || appBlockIdList.isEmpty() || thirdPartyAppInfoList == null || thirdPartyAppInfoList.isEmpty() || thirdPartyBlockInfoList == null || thirdPartyBlockInfoList.isEmpty() || serverInfo == null) {
                LogUtil.e(TAG, "[type=" + type + "] The aggregation config is error.");
                if (callback != null) {
                    callback.onError(-1, null);
                }
            } else {
                // The setters run only after all five parts pass the check, and onComplete is sent
                // only once they have all been applied.
                configProcessor.setGlobalConfig(globalConfig);
                configProcessor.setAppBlockInfos(appBlockIdList);
                configProcessor.setThirdPartyAppInfos(thirdPartyAppInfoList);
                configProcessor.setThirdPartyBlockInfos(thirdPartyBlockInfoList);
                configProcessor.setServerInfo(serverInfo);
                if (callback != null) {
                    callback.onComplete();
                }
            }
        } else {
            LogUtil.e(TAG, "[type=" + type + "] The ConfigProcessor is null.");
            if (callback != null) {
                callback.onError(-1, null);
            }
        }
    }

    /**
     * Decodes DSP JSON into AdData, runs macro replacement with the application context, and
     * stores the result on the type's processor. The listener gets onFinished whether or not a
     * processor was found; a missing processor is only logged.
     */
    private void setDspConfig(int type, String blockId, JSONObject configJson, AdConfigRequestListener listener) {
        if (configJson != null) {
            AdData adData = new AdData();
            adData.decode(configJson);
            //宏替换
            MacroReplace.replaceMacro(ClientProperties.sApplicationContext, adData);
            ConfigProcessor configProcessor = getConfigProcessor(type, blockId);
            if (configProcessor != null) {
                configProcessor.setAdData(adData);
            } else {
                LogUtil.e(TAG, "dsp load configProcessor error!!!");
            }
            if (listener != null) {
                listener.onFinished(blockId);
            }
        }
    }

    /**
     * Returns at once if an entry exists under the type or under the blockId. Types 1, 2, 4, 5 and
     * 7 each get their own manager class; any other type leaves the map unchanged, so
     * getConfigProcessor returns null for it and the set methods report an error or only log.
     */
    public void createConfigManager(int type, String blockId) {
        if (mProcessorMap.containsKey(type) || mProcessorMap.containsKey(blockId)) {
            return;
        }

        switch (type) {
            case 2:
                mProcessorMap.put(type, new InterstitialConfigManager());
                break;
            case 1:
                mProcessorMap.put(type, new VideoConfigManager());
                break;
            case 5:
                mProcessorMap.put(type, new NativeConfigManager());
                break;
            case 4:
                mProcessorMap.put(type, new SplashConfigManager());
                break;
            case 7:
                mProcessorMap.put(type, new BannerConfigContainer());
                break;
            default:
                break;
        }
    }

    /**
     * Creates the processor on first use, so a type reached here before any sync call still gets
     * one; the result is null only for unsupported types.
     */
    public ConfigProcessor getConfigProcessor(int type, String blockId) {
        if (!mProcessorMap.containsKey(type)) {
            createConfigManager(type, blockId);
        }
        return mProcessorMap.get(type);
    }

    /**
     * Creates the processor, posts the aggregation request report, then starts the fetch with the
     * app key from ClientProperties and an empty blockId.
     */
    public void syncAggregationConfig(int type, String blockExtra, RequestCallback callback) {
        createConfigManager(type, "");

        reportRequestConfig(2, type, "");

        doGetAggregationConfig(type, ClientProperties.sAppKey, "", blockExtra, callback);
    }

    /**
     * Runs the same create, report and fetch sequence as syncAggregationConfig, but the caller's
     * sspType and appKey decide between aggregation and DSP handling and which cache keys are
     * read.
     */
    public void syncConfig(int sspType, int type, String appKey, String blockId, String blockExtra, AdConfigRequestListener listener) {
        createConfigManager(type, blockId);

        reportRequestConfig(sspType, type, blockId);

        getConfig(sspType, type, appKey, blockId, blockExtra, listener);
    }
}
