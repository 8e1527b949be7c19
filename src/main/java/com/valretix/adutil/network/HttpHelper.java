/*
 * Fetches ad configs from the server named by the app's ad_server_url string resource, and sends
 * the raw HTTP requests that ReportHelper uses. getConfig calls onRequestStart on the caller's
 * thread and runs the GET on a background thread. It parses the JSON, caches a good answer in
 * PrefUtil under a per-type key, then posts success or failure to the main thread. Requests run
 * one at a time in call order. ClientProperties.sApplicationContext must be set before any
 * request, because serverUrl reads it.
 */
package com.valretix.adutil.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.parser.AppBlockInfo;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adutil.parser.ServerInfo;
import com.valretix.adutil.parser.ThirdPartyAppInfo;
import com.valretix.adutil.parser.ThirdPartyBlockInfo;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PrefUtil;
import com.valretix.core.ClientProperties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asks the ad server (the app's "ad_server_url" setting) for configs, off the main thread, and
 * answers on the main thread.
 */
public class HttpHelper {

    private static final String TAG = "ValretixAds_HttpHelper";
    /**
     * Created lazily by getInstance, which is synchronized so that two threads can't create two
     * instances.
     */
    private static HttpHelper sInstance;

    /**
     * One worker thread, so config requests queue and run strictly one after another, and a slow
     * server delays the later ones.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Delivers the result callbacks on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private HttpHelper() {
    }

    public static synchronized HttpHelper getInstance() {
        if (sInstance == null) {
            sInstance = new HttpHelper();
        }
        return sInstance;
    }

    /**
     * Looks the resource up by name on each call. If no string named ad_server_url exists,
     * getIdentifier returns 0 and getString throws Resources.NotFoundException. getConfig catches
     * that as a RuntimeException and reports CONFIG_ERROR.
     */
    static String serverUrl() {
        Context context = ClientProperties.sApplicationContext;
        int id = context.getResources().getIdentifier("ad_server_url", "string", context.getPackageName());
        return context.getString(id);
    }

    /**
     * Builds one URL-encoded name=value pair, and null becomes an empty value. Numbers go through
     * toString, so param("adType", 5) gives "adType=5" and param("blockExtra", null) gives
     * "blockExtra=".
     */
    private static String param(String name, Object value) throws IOException {
        return name + "=" + URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8");
    }

    /**
     * Sends the request and returns the body of a 200 answer; any other status throws.
     */
    static String request(String url, String postBody) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connecting and reading each give up after five seconds with SocketTimeoutException,
            // which is an IOException.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // A non-null body turns the request into a POST with a JSON content type; null leaves
            // it a GET.
            if (postBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(postBody.getBytes("UTF-8"));
                }
            }
            // Reading the status sends the request, so the body must already be written above.
            int status = connection.getResponseCode();
            // Only 200 counts; every other status, including other 2xx codes, throws.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP status " + status);
            }
            // Reads the whole body into memory in 4 KB chunks.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            // Decodes the body as UTF-8 whatever charset the server declares.
            return body.toString("UTF-8");
        } finally {
            // Runs on success and on every throw, releasing the connection.
            connection.disconnect();
        }
    }

    /**
     * The PrefUtil key that AdxConfigManager reads the cached config of types 1, 2 and 5 from;
     * null for the other types.
     */
    private static String cacheKey(int sspType, int type, String blockId) {
        // Only types 1, 2 and 5 have a cache name. For example, sspType 1 with type 5 and blockId
        // "b7" gives "dsp_native_datab7". sspType 1 with type 2 gives "dsp_interstitial_data", and
        // sspType 2 with type 2 gives "interstitial_data". Type 7 gives null, so nothing is
        // cached.
        String name = type == 1 ? "video_data" : type == 2 ? "interstitial_data" : type == 5 ? "native_data" : null;
        if (name == null || sspType == 2) {
            return name;
        }
        // Only the native key carries the block id, so each native block caches separately while
        // video and interstitial keep one DSP key each.
        return type == 5 ? "dsp_" + name + blockId : "dsp_" + name;
    }

    /**
     * Aggregation (sspType 2) answers are parsed by parseMediationConfig, others give
     * {"AdData": JSONObject}. A good answer is also cached for getCacheConfig.
     */
    public void getConfig(final int sspType, final int type, final String appKey, final String blockId,
                          final String blockExtra, final AdRequestStateListener listener) {
        // Runs on the caller's thread before any work is queued, unlike the result callbacks.
        listener.onRequestStart();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> map = null;
                // CONFIG_ERROR stays the reason if the URL, the server lookup or the HTTP request
                // fails.
                ValretixAdsError error = ValretixAdsError.CONFIG_ERROR;
                try {
                    String url = serverUrl() + "/config?" + param("sspType", sspType) + "&" + param("adType", type)
                            + "&" + param("appKey", appKey) + "&" + param("blockId", blockId)
                            + "&" + param("blockExtra", blockExtra);
                    String body = request(url, null);
                    // From here on a failure means the body was bad, for example not JSON, so the
                    // reason becomes CONFIG_DATA_ERROR.
                    error = ValretixAdsError.CONFIG_DATA_ERROR;
                    JSONObject json = new JSONObject(body);
                    // What gets cached: the whole answer for aggregation, otherwise only the
                    // AdData object.
                    Object cache = json;
                    if (sspType == 2) {
                        map = parseMediationConfig(json);
                    } else {
                        map = new HashMap<>();
                        // optJSONObject gives null when AdData is missing or not an object. The
                        // map then holds a null AdData entry, the request still counts as a
                        // success, and nothing is cached.
                        cache = json.optJSONObject("AdData");
                        map.put("AdData", cache);
                    }
                    String key = cacheKey(sspType, type, blockId);
                    if (key != null && cache != null) {
                        PrefUtil.putString(key, cache.toString());
                    }
                } catch (IOException | JSONException | RuntimeException e) {
                    LogUtil.w(TAG, "[type=" + type + "] Config request failed: " + e);
                    // Drops any result already built, for example when the cache write throws, so
                    // that the callback reports failure.
                    map = null;
                }
                final Map<String, Object> result = map;
                final ValretixAdsError resultError = error;
                // Listener results always arrive on the main thread, whichever thread called
                // getConfig.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            listener.onRequestFailed(type, resultError);
                        } else {
                            listener.onRequestSuccess(type, result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Turns an aggregation config into the parts AdxConfigManager reads; a missing part is left
     * out of the map.
     */
    public static Map<String, Object> parseMediationConfig(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        JSONObject object = json.optJSONObject("globalConfig");
        if (object != null) {
            GlobalConfig globalConfig = new GlobalConfig();
            globalConfig.decode(object);
            map.put("globalConfig", globalConfig);
        }
        object = json.optJSONObject("serverInfo");
        if (object != null) {
            ServerInfo serverInfo = new ServerInfo();
            serverInfo.decode(object);
            map.put("serverInfo", serverInfo);
        }
        // An array that is present but empty still yields an empty list under its key.
        JSONArray array = json.optJSONArray("appBlockIdList");
        if (array != null) {
            List<AppBlockInfo> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                AppBlockInfo info = new AppBlockInfo();
                // optJSONObject gives null for an element that is not an object, and decode then
                // throws NullPointerException. Inside getConfig that becomes CONFIG_DATA_ERROR.
                info.decode(array.optJSONObject(i));
                list.add(info);
            }
            map.put("appBlockIdList", list);
        }
        array = json.optJSONArray("thirdPartyAppInfo");
        if (array != null) {
            List<ThirdPartyAppInfo> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                ThirdPartyAppInfo info = new ThirdPartyAppInfo();
                info.decode(array.optJSONObject(i));
                list.add(info);
            }
            map.put("thirdPartyAppInfo", list);
        }
        array = json.optJSONArray("thirdBlockList");
        if (array != null) {
            List<ThirdPartyBlockInfo> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                ThirdPartyBlockInfo info = new ThirdPartyBlockInfo();
                info.decode(array.optJSONObject(i));
                list.add(info);
            }
            map.put("thirdBlockList", list);
        }
        return map;
    }
}
