/*
 * Logs a platform's cache state at info level as "id : state", with an optional " (msg)" suffix,
 * through one shared instance. A null platform is logged as "unknown platform", and a null msg
 * adds nothing.
 */
package com.valretix.adutil.utils;

import com.valretix.common.utils.LogUtil;
import com.valretix.platform.core.IPlatform;

/**
 * Logs the state changes of the platforms.
 */
public class CheckPlugin {

    private static final String TAG = "ValretixAds_CheckPlugin";
    private static final CheckPlugin INSTANCE = new CheckPlugin();

    public static CheckPlugin get() {
        return INSTANCE;
    }

    public void reportCache(IPlatform platform, String state) {
        reportCache(platform, state, null);
    }

    public void reportCache(IPlatform platform, String state, String msg) {
        String id = platform == null ? "unknown platform" : platform.getId();
        LogUtil.i(TAG, id + " : " + state + (msg == null ? "" : " (" + msg + ")"));
    }
}
