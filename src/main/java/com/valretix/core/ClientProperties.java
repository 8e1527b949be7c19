package com.valretix.core;

import android.content.Context;

/**
 * What the SDK was initialised with.
 */
public class ClientProperties {

    /**
     * HttpHelper, ReportHelper and PrefUtil read this without a null check, so it must be set
     * before they run.
     */
    public static Context sApplicationContext;

    public static String sAppKey;
}
