/*
 * Stand-in for the ad network's banner listener (the network's SDK can't be had here).
 */
package com.mob4399.adunion.listener;

import android.view.View;

public interface OnAuBannerAdListener {

    void onBannerLoaded(View bannerView);

    void onBannerFailed(String message);

    void onBannerClicked();

    void onBannerClosed();
}
