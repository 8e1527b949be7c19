package com.valretix.adutil.utils;

import android.content.Context;

import com.valretix.adutil.parser.AdData;
import com.valretix.core.ClientProperties;

/**
 * Fills the macros in a DSP ad's URLs: __APP_KEY__ with the app key and __PACKAGE_NAME__ with the
 * app's package name.
 */
public class MacroReplace {

    /**
     * A null URL stays null.
     */
    private static String replace(String url, String packageName) {
        if (url == null) {
            return null;
        }
        // String.valueOf turns a null app key into the text "null" instead of throwing.
        return url.replace("__APP_KEY__", String.valueOf(ClientProperties.sAppKey))
                .replace("__PACKAGE_NAME__", packageName);
    }

    /**
     * Changes adData in place. Every occurrence of each macro is replaced.
     */
    public static void replaceMacro(Context context, AdData adData) {
        String packageName = context.getPackageName();
        adData.setImageUrl(replace(adData.getImageUrl(), packageName));
        adData.setClickUrl(replace(adData.getClickUrl(), packageName));
    }
}
