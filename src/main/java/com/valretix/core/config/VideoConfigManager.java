package com.valretix.core.config;

/**
 * The config of the video ad type (1).
 */
public class VideoConfigManager extends ConfigProcessor {
}
