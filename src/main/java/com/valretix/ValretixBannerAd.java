/*
 * Declares the two callbacks a banner reports through: one for the load outcome, and one for
 * clicks, closes, displays and errors after the banner shows. Each callback names our block id.
 */
package com.valretix;

/**
 * The banner ad's listeners.
 */
public class ValretixBannerAd {

    public interface AdLoadListener {

        void onAdLoadFailed(String ourBlockId, int errorCode, String errorMsg);

        void onAdLoaded(String ourBlockId);
    }

    public interface AdInteractionListener {

        void onAdClicked(String ourBlockId);

        void onAdClose(String ourBlockId);

        void onAdDisplay(String ourBlockId);

        void onAdError(String ourBlockId, int errorCode, String errorMsg);
    }
}
