package com.valretix.banner.strategy;

/**
 * Normal: weighted by rate; Prior: by index.
 */
public enum StrategyType {
    /**
     * Factory falls back to this for every type but Prior.
     */
    Normal,
    Prior
}
