/*
 * Holds one pending banner request in static fields and runs it on callBack. The block is loaded
 * through BannerStrategy, and when the load listener reports success, chooseAndShow places the
 * banner in the saved container; every event is only logged. setBanner must come before callBack,
 * and with no activity saved callBack does nothing, which is how TestSupport disarms it by passing
 * nulls.
 */
package ftnn.ad.manage;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.valretix.ValretixBannerAd;
import com.valretix.banner.BannerStrategy;

/**
 * Keeps one banner request (activity, container, block id) until callBack() runs it: the banner
 * is loaded and, once loaded, shown in the container.
 */
public class ShowBanner {

    private static final String TAG = "**MyLog**";
    /**
     * These are static, so the request outlives its caller and keeps the activity referenced until
     * setBanner replaces it.
     */
    private static Activity sActivity;
    private static ViewGroup sContainer;
    private static String sBlockId;

    public static void setBanner(Activity activity, ViewGroup container, String blockId) {
        sActivity = activity;
        sContainer = container;
        sBlockId = blockId;
    }

    public static void callBack() {
        if (sActivity == null) {
            return;
        }
        // Copied into finals so the listeners use this call's activity and container even if
        // setBanner runs again before the load ends.
        final Activity activity = sActivity;
        final ViewGroup container = sContainer;
        final ValretixBannerAd.AdInteractionListener interactionListener = new ValretixBannerAd.AdInteractionListener() {
            @Override
            public void onAdClicked(String ourBlockId) {
                Log.i(TAG, "Banner ad clicked");
            }

            @Override
            public void onAdClose(String ourBlockId) {
                Log.i(TAG, "Banner ad closed");
            }

            @Override
            public void onAdDisplay(String ourBlockId) {
                Log.i(TAG, "Banner ad displayed");
            }

            @Override
            public void onAdError(String ourBlockId, int errorCode, String errorMsg) {
                Log.w(TAG, "Banner ad show failed: " + errorCode + " " + errorMsg);
            }
        };
        BannerStrategy.getInstance().load(sBlockId, activity, new ValretixBannerAd.AdLoadListener() {
            @Override
            public void onAdLoadFailed(String ourBlockId, int errorCode, String errorMsg) {
                Log.w(TAG, "Banner ad load failed: " + errorCode + " " + errorMsg);
            }

            @Override
            public void onAdLoaded(String ourBlockId) {
                // Shows the block the load reports, in the container captured when callBack ran.
                BannerStrategy.getInstance().chooseAndShow(ourBlockId, container, activity, interactionListener);
            }
        });
    }
}
