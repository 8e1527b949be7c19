/*
 * Builds the set of third-party platforms a banner block may use, and decides when the banner
 * configuration must be fetched again. It reads from a BannerConfigContainer that is looked up
 * lazily from AdxConfigManager and then reused. getConfigs picks the Normal path, which filters
 * entries by rate, or the Prior path, which carries each entry's index as priority. Each resulting
 * BannerPlatformBean combines block-level settings with the platform's app key and secret from the
 * app-info map, and the interval from the global config. refreshBannerConfig checks connectivity
 * before asking AdxConfigManager to sync, then relays the outcome to a RefreshCallback.
 */
package com.valretix.banner.config;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adutil.parser.ThirdPartyAppInfo;
import com.valretix.adutil.parser.ThirdPartyBlockInfo;
import com.valretix.banner.bean.BannerPlatformBean;
import com.valretix.banner.strategy.StrategyType;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.RequestCallback;
import com.valretix.adx.config.AdxConfigManager;
import com.valretix.core.config.ConfigProcessor;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 广告策略处理（普通、优先级）
 */

public class BannerConfigProcessor {

    private static final String TAG = "ValretixAds_BannerConfigProcessor";

    /**
     * Cached after the first successful lookup; a failed lookup leaves it null so the next call
     * tries again.
     */
    private BannerConfigContainer mConfigContainer;

    /**
     * Receives the result of refreshBannerConfig; onError is also used, with code 0, when there is
     * no network connection.
     */
    public interface RefreshCallback {
        void onComplete();

        void onError(int errorCode, String message);
    }

    private BannerConfigContainer getConfigContainer() {
        if (mConfigContainer == null) {
            try {
                // The cast assumes the processor registered under 7 is a BannerConfigContainer;
                // any exception from the lookup or cast is caught here.
                mConfigContainer = (BannerConfigContainer) AdxConfigManager.getInstance()
                        .getConfigProcessor(7, null);
            } catch (Exception e) {
                mConfigContainer = null;
                e.printStackTrace();
            }
        }
        return mConfigContainer;
    }

    /**
     * 从config中获得策略
     *
     * @param ourBlockId 我们自己的blockId
     */
    private Set<BannerPlatformBean> getNormalConfig(String ourBlockId,
                                                    ConfigProcessor config) {

        Map<String, ThirdPartyAppInfo> appInfoMap = config.getThirdPartyAppInfo();
        Map<String, ThirdPartyBlockInfo> blockInfoMap = config.getThirdPartyBlockInfos();
        GlobalConfig globalConfig = config.getGlobalConfig();

        // A new set is returned on every call, empty when the block is unknown or has no config
        // list.
        Set<BannerPlatformBean> set = new HashSet<>();

        // No third-party block map is set until a config is applied, so there is no block yet.
        ThirdPartyBlockInfo blockInfo = blockInfoMap == null ? null : blockInfoMap.get(ourBlockId);
        if (blockInfo != null) {
            List<ThirdPartyBlockInfo.BlockConfig> blockConfigs = blockInfo.getConfigs();

            if (blockConfigs == null) {
                LogUtil.d(TAG, "getNormalConfig():blockConfigs is null");
            } else {
                LogUtil.d(TAG, "getNormalConfig() --> config is empty : " + blockConfigs.isEmpty());

                for (ThirdPartyBlockInfo.BlockConfig bc : blockConfigs) {

                    String thirdName = bc.getThirdPartyName();
                    // appInfoMap.get(thirdName) must not be null for any listed platform;
                    // otherwise this throws.
                    String thirdAppSecret = appInfoMap.get(thirdName).getThirdPartyAppsecret();
                    String thirdAppKey = appInfoMap.get(thirdName).getThirdPartyAppkey();
                    String thirdBlockId = bc.getThirdBlockId();
                    double rate = bc.getRate();
                    int showLimit = bc.getShowNumber();
                    // globalConfig must be non-null here whenever the block has entries, and every
                    // bean gets the same interval.
                    int interval = globalConfig.getInterval();
                    // Only rates in (0, 1] are kept: 0.3 passes, while 0 or 1.5 is dropped and
                    // reported as "1705" for this block.
                    if (rate <= 0 || rate > 1) {
                        LogUtil.w(TAG, "Config isn't pass rate judge : [rate=" + rate + ", name=" + thirdName + "]");
                        reportEvent("1705", ourBlockId);
                    } else {
                        BannerPlatformBean platformBean = new BannerPlatformBean()
                                .setType(StrategyType.Normal)
                                .setThirdName(thirdName)
                                .setThirdAppKey(thirdAppKey)
                                .setThirdAppSecret(thirdAppSecret)
                                .setThirdBlockId(thirdBlockId)
                                .setShowLimit(showLimit)
                                .setInterval(interval);
                        platformBean.setProbability(rate);
                        set.add(platformBean);
                    }
                }
            }
        }
        return set;
    }

    private Set<BannerPlatformBean> getPriorConfig(String ourBlockId, ConfigProcessor config) {
        Map<String, ThirdPartyAppInfo> appInfoMap = config.getThirdPartyAppInfo();
        Map<String, ThirdPartyBlockInfo> blockInfoMap = config.getThirdPartyBlockInfos();
        GlobalConfig globalConfig = config.getGlobalConfig();
        Set<BannerPlatformBean> set = new HashSet<>();
        // Mirrors getNormalConfig, but entries are not filtered, and the app-info and
        // global-config lookups carry the same non-null requirement.
        ThirdPartyBlockInfo blockInfo = blockInfoMap == null ? null : blockInfoMap.get(ourBlockId);
        if (blockInfo != null) {
            List<ThirdPartyBlockInfo.PriorBlockConfig> priorBlockConfigs = blockInfo.getPrioritConfig();
            if (priorBlockConfigs == null) {
                LogUtil.d(TAG, "getPriorConfig():blockConfigs is null");
            } else {
                LogUtil.d(TAG, "getPriorConfig() --> config is empty : " + priorBlockConfigs.isEmpty());
                for (ThirdPartyBlockInfo.PriorBlockConfig bc : priorBlockConfigs) {
                    String thirdName = bc.getThirdPartyName();
                    String thirdAppKey = appInfoMap.get(thirdName).getThirdPartyAppkey();
                    String thirdAppSecret = appInfoMap.get(thirdName).getThirdPartyAppsecret();
                    String thirdBlockId = bc.getThirdPartyBlockId();
                    int showLimit = bc.getShowNumber();
                    int index = bc.getIndex();
                    int interval = globalConfig.getInterval();
                    BannerPlatformBean platformBean = new BannerPlatformBean()
                            .setType(StrategyType.Prior)
                            .setThirdName(thirdName)
                            .setThirdAppKey(thirdAppKey)
                            .setThirdAppSecret(thirdAppSecret)
                            .setThirdBlockId(thirdBlockId)
                            .setShowLimit(showLimit)
                            .setInterval(interval);
                    // The entry's index is stored as the bean's priority; no ordering is imposed
                    // here since the result is a HashSet.
                    platformBean.setPriority(index);
                    set.add(platformBean);
                }
            }
        }
        return set;
    }

    private boolean isNetworkNormal() {
        // Without an application context it returns false without reporting anything.
        if (ClientProperties.sApplicationContext == null) {
            LogUtil.e(TAG, "ClientProperties.sApplicationContext is null!!");
            return false;
        }

        boolean networkConnected = ContextUtil.isNetworkConnected(ClientProperties.sApplicationContext);
        if (!networkConnected) {
            LogUtil.w(TAG, "Network connection failed");
            // The "1703" report is sent without a block id, because reportEvent skips empty ids.
            reportEvent("1703", "");
            return false;
        }

        return true;
    }

    private void reportEvent(String eventType, @Nullable String blockId) {
        ReportHelper.Builder builder = new ReportHelper.Builder().setEventType(eventType);
        // A null or empty block id leaves the builder without one rather than setting an empty
        // value.
        if (!TextUtils.isEmpty(blockId)) {
            builder.setBlockId(blockId);
        }
        ReportHelper.getInstance().reportBanner(builder);
    }

    public Set<BannerPlatformBean> getConfigs(String unitId, StrategyType type) {
        BannerConfigContainer configContainer = getConfigContainer();
        Set<BannerPlatformBean> set;
        // A missing container yields an empty set, just like an unknown block, so callers cannot
        // tell the two apart.
        if (configContainer == null) {
            LogUtil.e(TAG, "The config processor is null");
            return new HashSet<>();
        }
        switch (type) {
            case Normal:
                set = getNormalConfig(unitId, configContainer);
                break;
            case Prior:
                set = getPriorConfig(unitId, configContainer);
                break;
            // Any type other than Normal or Prior yields an empty set.
            default:
                set = new HashSet<>();
                break;
        }
        return set;
    }

    /**
     * 是否有展示次数
     *
     * @return true 没有展示次数
     */
    public boolean isOverLimit(String unitId) {
        // Inverts impressionLimitNew, so an empty id, a missing block or an unparsable limit all
        // count as over the limit.
        return !getConfigContainer().impressionLimitNew(unitId);
    }

    public boolean needRefreshConfig() {
        BannerConfigContainer container = getConfigContainer();

        if (container != null) {
            GlobalConfig globalConfig = container.getGlobalConfig();
            // No refresh is needed only when both the container and its global config exist and
            // the config has not timed out; every other case asks for a refresh.
            if (globalConfig != null && !globalConfig.isTimeout()) {
                return false;
            }
        }
        return true;
    }

    public void refreshBannerConfig(String blockId, @NonNull final RefreshCallback callback) {
        // When offline the callback fails at once with code 0, and no sync request is made.
        if (!isNetworkNormal()) {
            callback.onError(0, "Network unavailable");
            return;
        }

        AdxConfigManager.getInstance().syncAggregationConfig(7, blockId, new RequestCallback() {
            @Override
            public void onComplete(Object... objects) {
                // Any objects passed to onComplete are dropped; callers are only told that the
                // sync finished.
                callback.onComplete();
            }

            @Override
            public void onError(int code, String message) {
                LogUtil.w(TAG, "Failed to load banner AD configuration. [errorCode=" + code + ", errorMsg=" + message + "]");
                callback.onError(code, message);
            }
        });
    }
}
