/*
 * Turns platform status events into the banner load and interaction callbacks the app registered.
 * Load events are matched by our block id to a LoadReceiver, which reports success at most once
 * and reports failure only after every platform started for that load has failed. Show events are
 * matched by platform id to a ShowReceiver, which forwards them with the block id. A receiver must
 * be registered before the platform raises its events, because an event with no receiver is only
 * logged. The instance subscribes itself to the shared PlatformStatusListener when it is built.
 */
package com.valretix.banner.platform;

import com.valretix.ValretixBannerAd;
import com.valretix.common.utils.LogUtil;
import com.valretix.platform.core.PlatformStatusListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Description : 监听广告的加载与显示事件
 * PackageName : com.valretix.banner.platform
 */

public class BannerListenerReceiver implements PlatformStatusListener.IReceiver {

    private static final String TAG = "ValretixAds_BannerListenerReceiver";
    /**
     * One load receiver per block. Registering again for a block replaces the receiver, which also
     * resets its loaded, failed and fail counts.
     */
    private Map<String, LoadReceiver> mOurBlockIdToReceiver = new HashMap<>();
    /**
     * Keyed by platform id, not block id, because show events are matched by the platform that
     * raised them. A later show on the same platform replaces the receiver.
     */
    private Map<String, ShowReceiver> mPlatformIdToReceiver = new HashMap<>();
    private String mShowingOurBlockId = "";

    public BannerListenerReceiver() {
        PlatformStatusListener.get().subscribe(this);
    }

    @Override
    public void receiveLoadStatus(PlatformStatusListener.StatusBean bean) {
        LoadReceiver loadReceiver = mOurBlockIdToReceiver.get(bean.getOurBlockId());
        if (loadReceiver == null) {
            LogUtil.d(TAG, bean.getOurBlockId() + " no set loadReceiver");
        }
        // Only codes 11 and 12 are acted on here; any other load code is ignored.
        switch (bean.getLifeCode()) {
            case 11:
                if (loadReceiver != null) {
                    loadReceiver.notifyLoaded();
                }
                break;
            case 12:
                if (loadReceiver != null) {
                    loadReceiver.notifyPlatformFailed();
                }
                break;
        }
    }

    @Override
    public void receiveShowStatus(PlatformStatusListener.StatusBean bean) {
        ShowReceiver showReceiver = mPlatformIdToReceiver.get(bean.getPlatformId());
        if (showReceiver == null) {
            LogUtil.d(TAG, bean.getOurBlockId() + " no set showReceiver");
        }
        // Codes 13 to 16 go to displayed, show failed, clicked and closed; any other code is
        // ignored.
        switch (bean.getLifeCode()) {
            case 13:
                if (showReceiver != null) {
                    showReceiver.notifyDisplayed();
                }
                break;
            case 14:
                if (showReceiver != null) {
                    showReceiver.notifyShowFailed(bean.getMsg());
                }
                break;
            case 15:
                if (showReceiver != null) {
                    showReceiver.notifyClicked();
                }
                break;
            case 16:
                if (showReceiver != null) {
                    showReceiver.notifyClosed();
                }
                break;
        }
    }

    /**
     * count must be the number of platforms this load was started on, since the receiver reports
     * failure only once that many failures have arrived.
     */
    public void registerLoadReceiver(String ourBlockId, ValretixBannerAd.AdLoadListener loadListener, int count) {
        mOurBlockIdToReceiver.put(ourBlockId, new LoadReceiver(ourBlockId, loadListener, count));
    }

    public void registerShowReceiver(String platformId, String blockId, ValretixBannerAd.AdInteractionListener listener) {
        mPlatformIdToReceiver.put(platformId, new ShowReceiver(blockId, listener));
    }

    private class ShowReceiver {
        private String blockId;
        private ValretixBannerAd.AdInteractionListener listener;

        ShowReceiver(String blockId, ValretixBannerAd.AdInteractionListener listener) {
            this.blockId = blockId;
            this.listener = listener;
        }

        void notifyClicked() {
            if (listener != null)
                listener.onAdClicked(blockId);
        }

        void notifyShowFailed(String error) {
            LogUtil.w(TAG, "[blockId = " + blockId + "] show failed! error : " + error);
            // Show failures reach the app with code 1002, with the platform's message appended.
            if (listener != null)
                listener.onAdError(blockId, 1002, "Ad show failed." + "because " + error);
        }

        void notifyDisplayed() {
            LogUtil.i(TAG, "[blockId = " + blockId + "] show successful!");
            if (listener != null)
                listener.onAdDisplay(blockId);
        }

        void notifyClosed() {
            if (listener != null)
                listener.onAdClose(blockId);
        }
    }

    private class LoadReceiver {
        /**
         * Once loaded or failed is set the outcome is final, and later events for this load
         * produce no more callbacks.
         */
        private boolean loaded = false;
        private boolean failed = false;
        private String blockId;
        private int failCount = 0;
        private ValretixBannerAd.AdLoadListener listener;
        private int platformCount;

        LoadReceiver(String blockId, ValretixBannerAd.AdLoadListener listener, int count) {
            this.blockId = blockId;
            this.listener = listener;
            this.platformCount = count;
        }

        void notifyLoaded() {
            if (!loaded) {
                loaded = true;
                LogUtil.i(TAG, "[blockId = " + blockId + "] load successful!");
                if (listener != null)
                    listener.onAdLoaded(blockId);
            }
        }

        void notifyPlatformFailed() {
            // Example with platformCount 3: the first two failures only raise failCount to 1 and
            // then 2. The third raises it to 3 and reports onAdLoadFailed once. If any platform
            // loads first, all later failures are dropped.
            if (!loaded && !failed) {
                failCount++;
                if (failCount >= platformCount) {
                    failed = true;
                    LogUtil.w(TAG, "All of platforms load failed [blockId = " + blockId + "]");
                    if (listener != null)
                        listener.onAdLoadFailed(blockId, 1001, "No AD ready.");
                }
            }
        }
    }
}
