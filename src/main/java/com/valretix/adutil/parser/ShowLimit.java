package com.valretix.adutil.parser;

/**
 * Today's impression count of one id.
 */
public class ShowLimit {

    /**
     * Fixed at construction, so a new count needs a new instance.
     */
    private final int impression;

    public ShowLimit(int impression) {
        this.impression = impression;
    }

    public int getImpression() {
        return impression;
    }
}
