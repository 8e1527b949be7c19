/*
 * Reads and writes strings and ints in a private preferences file named valretix_ads. The file is
 * fetched from the application context on each call, so ClientProperties.sApplicationContext must
 * be set first.
 */
package com.valretix.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.valretix.core.ClientProperties;

/**
 * The SDK's one preferences file.
 */
public class PrefUtil {

    private static SharedPreferences prefs() {
        return ClientProperties.sApplicationContext.getSharedPreferences("valretix_ads", Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        // A missing key reads as an empty string, never null.
        return prefs().getString(key, "");
    }

    public static void putString(String key, String value) {
        // apply writes to disk asynchronously, but readers in this process see the new value at
        // once.
        prefs().edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }
}
