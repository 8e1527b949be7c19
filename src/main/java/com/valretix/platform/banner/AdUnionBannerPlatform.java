/*
 * Loads one AdUnion banner for its third block and shows it in a container, reporting each step
 * through the base class's status codes: 10 to 12 while loading, 13 or 14 when shown, and 15 and
 * 16 for clicks and closes. Load keeps the view the listener delivers, and show can place a view
 * only after that delivery.
 */
package com.valretix.platform.banner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.mob4399.adunion.AdUnionBanner;
import com.mob4399.adunion.listener.OnAuBannerAdListener;

/**
 * The banner of the app's ad network.
 */
public class AdUnionBannerPlatform extends BaseBannerPlatform {

    private View mBannerView;

    public AdUnionBannerPlatform(String appKey, String thirdBlockId) {
        super(appKey, thirdBlockId);
    }

    @Override
    public void load(Activity activity) {
        // The old view is cleared first, so a show before the new load finishes reports 14 instead
        // of placing a stale banner.
        mBannerView = null;
        setStatus(10, null);
        new AdUnionBanner(activity, getThirdBlockId(), new OnAuBannerAdListener() {
            @Override
            public void onBannerLoaded(View bannerView) {
                mBannerView = bannerView;
                setStatus(11, null);
            }

            @Override
            public void onBannerFailed(String message) {
                setStatus(12, message);
            }

            @Override
            public void onBannerClicked() {
                setStatus(15, null);
            }

            @Override
            public void onBannerClosed() {
                setStatus(16, null);
            }
        }).loadAd();
    }

    @Override
    public void show(ViewGroup container, Activity activity) {
        if (mBannerView == null) {
            setStatus(14, "no banner loaded");
            return;
        }
        // The container is emptied first, so after a show it holds exactly the one banner view.
        container.removeAllViews();
        container.addView(mBannerView);
        setStatus(13, null);
    }
}
