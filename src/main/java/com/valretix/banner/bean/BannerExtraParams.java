package com.valretix.banner.bean;

/**
 * What a banner platform gets besides its keys.
 */
public class BannerExtraParams {

    private int interval;

    public void setInterval(int interval) {
        this.interval = interval;
    }
}
