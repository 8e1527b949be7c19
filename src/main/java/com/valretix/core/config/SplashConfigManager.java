package com.valretix.core.config;

/**
 * The config of the splash ad type (4).
 */
public class SplashConfigManager extends ConfigProcessor {
}
