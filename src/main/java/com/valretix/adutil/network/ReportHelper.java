/*
 * Sends ad event reports as JSON POSTs to the server's /report path on one background thread.
 * postReport copies the builder's fields and the current app key on the calling thread; the worker
 * then builds the body and calls HttpHelper.request. reportBanner and reportVideo first set the ad
 * type to 7 and 1. Reports go out one at a time in call order, with no retry and no callback.
 */
package com.valretix.adutil.network;

import com.valretix.common.utils.LogUtil;
import com.valretix.core.ClientProperties;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends event reports with the app key to the ad server, off the main thread. A report that
 * can't be sent is only logged.
 */
public class ReportHelper {

    private static final String TAG = "ValretixAds_ReportHelper";
    private static ReportHelper sInstance;

    /**
     * Separate from HttpHelper's executor, so reports never wait behind config requests.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private ReportHelper() {
    }

    public static synchronized ReportHelper getInstance() {
        if (sInstance == null) {
            sInstance = new ReportHelper();
        }
        return sInstance;
    }

    /**
     * Fields are read now, on the calling thread, so changing the builder after this call does not
     * change this report.
     */
    public void postReport(Builder builder) {
        final String appKey = ClientProperties.sAppKey;
        final int sspType = builder.sspType;
        final int adType = builder.adType;
        final String blockId = builder.blockId;
        final String eventType = builder.eventType;
        final String adId = builder.adId;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null value, such as a missing adId, leaves its key out of the body,
                    // because JSONObject.put with null removes the name.
                    JSONObject json = new JSONObject()
                            .put("appKey", appKey)
                            .put("sspType", sspType)
                            .put("adType", adType)
                            .put("blockId", blockId)
                            .put("eventType", eventType)
                            .put("adId", adId);
                    // The answer body is ignored; only a non-200 status or an I/O error is
                    // noticed.
                    HttpHelper.request(HttpHelper.serverUrl() + "/report", json.toString());
                } catch (Exception e) {
                    LogUtil.w(TAG, "Event " + eventType + " not reported: " + e);
                }
            }
        });
    }

    public void reportBanner(Builder builder) {
        // Overwrites any ad type already set on the builder.
        postReport(builder.setAdType(7));
    }

    public void reportVideo(Builder builder) {
        postReport(builder.setAdType(1));
    }

    /**
     * Unset fields stay 0 or null, and a null string field is left out of the report.
     */
    public static class Builder {

        private int sspType;
        private int adType;
        private String blockId;
        private String eventType;
        private String adId;

        public Builder setSspType(int sspType) {
            this.sspType = sspType;
            return this;
        }

        public Builder setAdType(int adType) {
            this.adType = adType;
            return this;
        }

        public Builder setBlockId(String blockId) {
            this.blockId = blockId;
            return this;
        }

        public Builder setEventType(String eventType) {
            this.eventType = eventType;
            return this;
        }

        public Builder setAdId(String adId) {
            this.adId = adId;
            return this;
        }
    }
}
