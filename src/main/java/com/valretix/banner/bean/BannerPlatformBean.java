/*
 * Holds one platform entry of a banner block: the strategy type, the platform's name, key, secret
 * and block id, and the limits and weights used to choose among platforms. Most setters return
 * this so that calls can be chained, but setProbability and setPriority return void and must be
 * called separately. BannerChooseStrategy files each bean under an id made from thirdAppKey and
 * thirdBlockId. It reads probability for Normal and priority for Prior.
 */
package com.valretix.banner.bean;

import com.valretix.banner.strategy.StrategyType;

/**
 * One platform entry of a block's config.
 */
public class BannerPlatformBean {

    private StrategyType type;
    private String thirdName;
    private String thirdAppKey;
    private String thirdAppSecret;
    private String thirdBlockId;
    private int showLimit;
    private int interval;
    /**
     * Relative weight in NormalStrategy: a weight of 2.0 out of a total of 3.0 is picked two times
     * in three.
     */
    private double probability;
    /**
     * The lower value wins in PriorStrategy; on a tie, the platform the ready set yields first is
     * kept.
     */
    private int priority;

    public StrategyType getType() {
        return type;
    }

    public BannerPlatformBean setType(StrategyType type) {
        this.type = type;
        return this;
    }

    public String getThirdName() {
        return thirdName;
    }

    public BannerPlatformBean setThirdName(String thirdName) {
        this.thirdName = thirdName;
        return this;
    }

    public String getThirdAppKey() {
        return thirdAppKey;
    }

    public BannerPlatformBean setThirdAppKey(String thirdAppKey) {
        this.thirdAppKey = thirdAppKey;
        return this;
    }

    public String getThirdAppSecret() {
        return thirdAppSecret;
    }

    public BannerPlatformBean setThirdAppSecret(String thirdAppSecret) {
        this.thirdAppSecret = thirdAppSecret;
        return this;
    }

    public String getThirdBlockId() {
        return thirdBlockId;
    }

    public BannerPlatformBean setThirdBlockId(String thirdBlockId) {
        this.thirdBlockId = thirdBlockId;
        return this;
    }

    public int getShowLimit() {
        return showLimit;
    }

    public BannerPlatformBean setShowLimit(int showLimit) {
        this.showLimit = showLimit;
        return this;
    }

    public int getInterval() {
        return interval;
    }

    public BannerPlatformBean setInterval(int interval) {
        this.interval = interval;
        return this;
    }

    public double getProbability() {
        return probability;
    }

    public void setProbability(double probability) {
        this.probability = probability;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
