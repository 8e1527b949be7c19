package com.valretix.factory;

import com.valretix.platform.banner.AdUnionBannerPlatform;
import com.valretix.platform.banner.BaseBannerPlatform;

/**
 * Creates the banner platforms this build carries.
 */
public class BannerFactory {

    private static final String ADUNION = "adunion";
    private static final BannerFactory INSTANCE = new BannerFactory();

    public static BannerFactory get() {
        return INSTANCE;
    }

    /**
     * The names of the platforms this build carries, comma separated.
     */
    public String getAdsList() {
        // The list holds one name, the only name createBanner() accepts.
        return ADUNION;
    }

    /**
     * Null for a platform this build doesn't carry.
     */
    public BaseBannerPlatform createBanner(String thirdName, String appKey, String appSecret, String blockId) {
        if (ADUNION.equals(thirdName)) {
            // appSecret is not passed on to this platform.
            return new AdUnionBannerPlatform(appKey, blockId);
        }
        return null;
    }
}
