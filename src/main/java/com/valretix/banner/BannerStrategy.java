/*
 * Coordinates banner ads for a block through one shared instance that holds a config processor and
 * a platform processor. Loading refreshes the server config when it is stale, parses it into Prior
 * and Normal platform sets, and then loads through the platform layer. Showing first checks the
 * impression limit and whether the block loaded, so load has to succeed before chooseAndShow can
 * display anything. Caller listeners are wrapped in proxies that log each event and accept a null
 * listener, and the display proxy also counts the impression.
 */
package com.valretix.banner;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.valretix.ValretixBannerAd;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.banner.bean.BannerPlatformBean;
import com.valretix.banner.config.BannerConfigProcessor;
import com.valretix.banner.platform.BannerListenerReceiver;
import com.valretix.banner.platform.BannerPlatformContainer;
import com.valretix.banner.platform.BannerPlatformProcessor;
import com.valretix.banner.strategy.StrategyType;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.helper.ShowLimitHelper;

import java.util.Set;

public class BannerStrategy {

    private final static String TAG = "ValretixAds_BannerStrategy";
    private static BannerStrategy INSTANCE = null;
    private BannerPlatformProcessor mPlatformProcessor;
    private BannerConfigProcessor mConfigProcessor;

    /**
     * Builds the strategy once, with a new platform container, listener receiver and config
     * processor; the constructor logs the available platforms and sends event "15".
     */
    public static BannerStrategy getInstance() {
        if (null == INSTANCE) {
            synchronized (BannerStrategy.class) {
                if (null == INSTANCE) {
                    INSTANCE = new BannerStrategy(new BannerPlatformProcessor(new BannerPlatformContainer(),
                            new BannerListenerReceiver()), new BannerConfigProcessor());
                }
            }
        }
        return INSTANCE;
    }

    private BannerStrategy(BannerPlatformProcessor platformProcessor,
                           BannerConfigProcessor configProcessor) {
        LogUtil.i("ValretixAds_PRODUCT_INFO", "version:4.4.6 product:ValretixBannerAd");
        LogUtil.i(TAG, "----------ValretixBannerAd INIT----------");
        LogUtil.d(TAG, "Platform list : " + platformProcessor.getSDKList());
        mConfigProcessor = configProcessor;
        mPlatformProcessor = platformProcessor;
        reportEvent("15");
    }

    public void release() {

    }

    /**
     * Readiness comes entirely from the platform processor, and chooseAndShow relies on it before
     * showing.
     */
    public boolean isLoadSuccessful(String ourBlockId) {
        return mPlatformProcessor.isReady(ourBlockId);
    }

    /**
     * Skips parsing for a block that is already parsed unless forceUpdate is set; load passes true
     * after a config refresh so the new sets replace the old ones.
     */
    private void parsePlatformConfig(String ourBlockId, boolean forceUpdate) {
        if (forceUpdate || !mPlatformProcessor.isParse(ourBlockId)) {
            Set<BannerPlatformBean> priorConfig = mConfigProcessor.getConfigs(ourBlockId,
                    StrategyType.Prior);
            Set<BannerPlatformBean> normalConfig = mConfigProcessor.getConfigs(ourBlockId,
                    StrategyType.Normal);
            // Prior is parsed before Normal. Both are forced, because the Prior parse already marks
            // the block as parsed and the Normal parse would otherwise be skipped.
            mPlatformProcessor.parseBlockConfig(ourBlockId, StrategyType.Prior, priorConfig, true);
            mPlatformProcessor.parseBlockConfig(ourBlockId, StrategyType.Normal, normalConfig, true);
        }
    }

    /**
     * Wraps the listener first so every outcome is logged. A stale config is refreshed for the
     * current SDK list, parsed again with force and then loaded, while a failed refresh reports
     * 500101 without starting a load. Otherwise the config is parsed only if needed and the load
     * starts at once.
     */
    public void load(@NonNull final String ourBlockId,
                     @NonNull final Activity activity,
                     @Nullable ValretixBannerAd.AdLoadListener loadListener) {
        final ValretixBannerAd.AdLoadListener proxyLoadListener = new LoadListenerProxy(loadListener);
        if (mConfigProcessor.needRefreshConfig()) {
            mConfigProcessor.refreshBannerConfig(mPlatformProcessor.getSDKList(),
                    new BannerConfigProcessor.RefreshCallback() {
                        @Override
                        public void onComplete() {
                            // 配置更新完成，解析配置
                            parsePlatformConfig(ourBlockId, true);
                            // 加载广告
                            mPlatformProcessor.loadAd(ourBlockId, activity, proxyLoadListener);
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            LogUtil.i(TAG, "refresh config Failed, errorCode=" + errorCode + ",msg=" + errorMsg);
                            proxyLoadListener.onAdLoadFailed(ourBlockId,
                                    500101,
                                    "Data error from server.");
                        }
                    });
        } else {
            parsePlatformConfig(ourBlockId, false);
            mPlatformProcessor.loadAd(ourBlockId, activity, proxyLoadListener);
        }
    }

    /**
     * Checks the impression limit before readiness. Over the limit, 5003 is reported and the
     * block's ad resources are released; a block that is not ready gets 1001 and its resources are
     * left as they are.
     */
    public void chooseAndShow(@NonNull String ourBlockId,
                              @NonNull ViewGroup bannerContainer,
                              @NonNull Activity activity,
                              @Nullable ValretixBannerAd.AdInteractionListener interactionListener) {
        ValretixBannerAd.AdInteractionListener proxyInteractionListener =
                new InteractionListenerProxy(interactionListener);

        // 检查展示限制
        if (mConfigProcessor.isOverLimit(ourBlockId)) {
            LogUtil.w(TAG, "It's over showLimit [blockId = " + ourBlockId + "]");
            proxyInteractionListener.onAdError(ourBlockId, 5003,
                    "The impressions is out of limits.");

            mPlatformProcessor.releaseAdResource(ourBlockId);
            return;
        }

        // 是否预加载成功
        if (this.isLoadSuccessful(ourBlockId)) {
            // Event "1700" with the block id is reported before the platform layer picks an ad and
            // shows it.
            reportEvent("1700", ourBlockId);
            mPlatformProcessor.chooseAndShow(ourBlockId, bannerContainer, activity, proxyInteractionListener);
        } else {
            LogUtil.w(TAG, ourBlockId + " no ready");
            proxyInteractionListener.onAdError(ourBlockId, 1001,
                    "No AD ready.");
        }
    }

    /**
     * 上报事件
     */
    private void reportEvent(String type) {
        reportEvent(type, null);
    }

    /**
     * The block id is attached only when non-empty, so the one-argument form sends the event with
     * no block.
     */
    private void reportEvent(String type, String blockId) {
        ReportHelper.Builder builder = new ReportHelper.Builder().setEventType(type);
        if (!TextUtils.isEmpty(blockId)) {
            builder.setBlockId(blockId);
        }
        ReportHelper.getInstance().reportBanner(builder);
    }

    /**
     * Logs each load outcome and then forwards it; with a null caller listener it only logs.
     */
    private class LoadListenerProxy implements ValretixBannerAd.AdLoadListener {

        private ValretixBannerAd.AdLoadListener listener;

        LoadListenerProxy(ValretixBannerAd.AdLoadListener listener) {
            this.listener = listener;
        }

        @Override
        public void onAdLoadFailed(String ourBlockId, int errorCode, String errorMsg) {
            LogUtil.i(TAG, "onAdLoadFailed [ourBlockId=" + ourBlockId + ",errorCode=" + errorCode + ",msg=" + errorMsg + "]");
            if (listener != null) {
                listener.onAdLoadFailed(ourBlockId, errorCode, errorMsg);
            }
        }

        @Override
        public void onAdLoaded(String ourBlockId) {
            LogUtil.i(TAG, "onAdLoaded [ourBlockId=" + ourBlockId + "]");
            if (listener != null) {
                listener.onAdLoaded(ourBlockId);
            }
        }
    }

    /**
     * Same log-then-forward wrapper for interaction events, with one extra step on display.
     */
    private class InteractionListenerProxy implements ValretixBannerAd.AdInteractionListener {

        private ValretixBannerAd.AdInteractionListener listener;

        InteractionListenerProxy(ValretixBannerAd.AdInteractionListener listener) {
            this.listener = listener;
        }

        @Override
        public void onAdClicked(String ourBlockId) {
            LogUtil.i(TAG, "onAdClicked [ourBlockId=" + ourBlockId + "]");
            if (listener != null) {
                listener.onAdClicked(ourBlockId);
            }
        }

        @Override
        public void onAdClose(String ourBlockId) {
            LogUtil.i(TAG, "onAdClose [ourBlockId=" + ourBlockId + "]");
            if (listener != null) {
                listener.onAdClose(ourBlockId);
            }
        }

        @Override
        public void onAdDisplay(String ourBlockId) {
            // The impression is recorded through ShowLimitHelper before the caller hears of it,
            // and it is recorded even when the caller's listener is null.
            ShowLimitHelper.updateShowLimit(ourBlockId);
            LogUtil.i(TAG, "onAdDisplay [ourBlockId=" + ourBlockId + "]");
            if (listener != null) {
                listener.onAdDisplay(ourBlockId);
            }
        }

        @Override
        public void onAdError(String ourBlockId, int errorCode, String errorMsg) {
            LogUtil.i(TAG, "onAdLoadFailed [ourBlockId=" + ourBlockId + ",errorCode=" + errorCode + ",msg=" + errorMsg + "]");
            if (listener != null) {
                listener.onAdError(ourBlockId, errorCode, errorMsg);
            }
        }
    }
}
