package com.valretix.core.config;

/**
 * The config of the interstitial ad type (2).
 */
public class InterstitialConfigManager extends ConfigProcessor {
}
