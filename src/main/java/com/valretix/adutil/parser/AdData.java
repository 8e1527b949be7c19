/*
 * Holds one DSP ad read by decode, where a missing key becomes an empty string rather than null.
 * The URL setters let MacroReplace rewrite both URLs in place after decoding.
 */
package com.valretix.adutil.parser;

import org.json.JSONObject;

/**
 * One DSP ad: its id, image URL and click URL.
 */
public class AdData {

    private String id;
    private String imageUrl;
    private String clickUrl;

    public void decode(JSONObject json) {
        id = json.optString("id");
        imageUrl = json.optString("imageUrl");
        clickUrl = json.optString("clickUrl");
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }
}
