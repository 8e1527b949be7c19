package com.valretix;

/**
 * Why an ads config could not be loaded.
 */
public enum ValretixAdsError {
    /**
     * The request failed before a body arrived, including when ad_server_url is missing.
     */
    CONFIG_ERROR,
    /**
     * A body arrived but could not be parsed or cached.
     */
    CONFIG_DATA_ERROR
}
