/*
 * Callback for one config request: start first, then either success with the parsed map or failure
 * with a reason.
 */
package com.valretix.adutil.network;

import com.valretix.ValretixAdsError;

import java.util.Map;

public interface AdRequestStateListener {

    void onRequestStart();

    void onRequestSuccess(int type, Map<String, Object> map);

    void onRequestFailed(int type, ValretixAdsError error);
}
