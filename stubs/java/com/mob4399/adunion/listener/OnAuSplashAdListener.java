/*
 * Stand-in for the ad network's splash listener (the network's SDK can't be had here).
 */
package com.mob4399.adunion.listener;

public interface OnAuSplashAdListener {

    void onSplashExposure();

    void onSplashDismissed();

    void onSplashLoadFailed(String message);

    void onSplashClicked();
}
