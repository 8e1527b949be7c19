/*
 * Parses, stores and re-serialises the global part of an aggregation config. decode reads five
 * fields with opt getters, so a missing number becomes 0 and a missing appkey an empty string.
 * encode writes the fields back, and isTimeout compares the wall clock against timeStamp plus
 * lifeCycle.
 */
package com.valretix.adutil.parser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The global part of an aggregation config. It is valid for lifeCycle milliseconds from
 * timeStamp, the time it was loaded.
 */
public class GlobalConfig {

    private String appkey;
    private int supportNetworkType;
    private long lifeCycle;
    private long timeStamp;
    private int interval;

    public void decode(JSONObject json) {
        appkey = json.optString("appkey");
        supportNetworkType = json.optInt("supportNetworkType");
        lifeCycle = json.optLong("lifeCycle");
        timeStamp = json.optLong("timeStamp");
        interval = json.optInt("interval");
    }

    /**
     * Fills the given object in place, or a new one, and returns it. Existing keys with these
     * names are overwritten, and a null appkey removes that key.
     */
    public JSONObject encode(JSONObject json) {
        if (json == null) {
            json = new JSONObject();
        }
        try {
            json.put("appkey", appkey);
            json.put("supportNetworkType", supportNetworkType);
            json.put("lifeCycle", lifeCycle);
            json.put("timeStamp", timeStamp);
            json.put("interval", interval);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Example: with timeStamp 1000 and lifeCycle 600 the config is stale once now exceeds 1600,
     * and exactly 1600 still counts as valid. With both values 0 because they were missing, any
     * later clock reads as timed out.
     */
    public boolean isTimeout() {
        return System.currentTimeMillis() - timeStamp > lifeCycle;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public int getSupportNetworkType() {
        return supportNetworkType;
    }

    public void setSupportNetworkType(int supportNetworkType) {
        this.supportNetworkType = supportNetworkType;
    }

    public long getLifeCycle() {
        return lifeCycle;
    }

    public void setLifeCycle(long lifeCycle) {
        this.lifeCycle = lifeCycle;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getInterval() {
        return interval;
    }
}
