package com.valretix.core.config;

/**
 * The config of the native ad type (5).
 */
public class NativeConfigManager extends ConfigProcessor {
}
