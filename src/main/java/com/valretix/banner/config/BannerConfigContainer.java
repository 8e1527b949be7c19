/*
 * Holds the banner ad configuration handed in by the shared config processing and answers whether
 * a block may still show impressions. The list setters turn lists into maps keyed by block id or
 * platform name. Those setters and setServerInfo keep only the first value they accept, so later
 * calls are ignored. The global config is instead normalised, stamped, saved to preferences and
 * replaced on each non-null call, as is the ad data. Filling the third-party blocks also syncs
 * show-limit counters through ShowLimitHelper, and impressionLimitNew compares those counters with
 * the per-block limit in appBlockInfoMap.
 */
package com.valretix.banner.config;

import android.text.TextUtils;

import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.AppBlockInfo;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adutil.parser.ServerInfo;
import com.valretix.adutil.parser.ShowLimit;
import com.valretix.adutil.parser.ThirdPartyAppInfo;
import com.valretix.adutil.parser.ThirdPartyBlockInfo;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PrefUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.config.ConfigProcessor;
import com.valretix.core.helper.ShowLimitHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BannerConfigContainer extends ConfigProcessor {

    private static final String TAG = "ValretixAds_BannerConfigContainer";

    private AdData adData;
    /**
     * Keyed by getOurBlockId(); stays null until setAppBlockInfos receives a non-empty list, and
     * entries with an empty id are left out.
     */
    private Map<String, AppBlockInfo> appBlockInfoMap;
    private GlobalConfig globalConfig;
    private ServerInfo mServerInfo;
    /**
     * Keyed by getThirdPartyName(); null until setThirdPartyAppInfos receives a non-empty list.
     */
    private Map<String, ThirdPartyAppInfo> thirdPartyAppInfoMap;
    /**
     * Keyed by getBlockId(); null until setThirdPartyBlockInfos receives a non-empty list.
     */
    private Map<String, ThirdPartyBlockInfo> thirdPartyBlockInfoMap;

    @Override
    public AdData getAdData() {
        return adData;
    }

    @Override
    public Map<String, AppBlockInfo> getAppBlockInfo() {
        return appBlockInfoMap;
    }

    @Override
    public GlobalConfig getGlobalConfig() {
        return globalConfig;
    }

    @Override
    public ServerInfo getServerInfo() {
        return mServerInfo;
    }

    @Override
    public Map<String, ThirdPartyAppInfo> getThirdPartyAppInfo() {
        return thirdPartyAppInfoMap;
    }

    @Override
    public Map<String, ThirdPartyBlockInfo> getThirdPartyBlockInfos() {
        return thirdPartyBlockInfoMap;
    }

    /**
     * Returns true while the block may still be shown. It reads the stored impression count from
     * ShowLimitHelper and the block's configured limit string. It returns false when the id is
     * empty, no count exists, the map is unset or empty, or the block is unknown.
     */
    public boolean impressionLimitNew(String ourBlockId) {

        if (TextUtils.isEmpty(ourBlockId)) {
            LogUtil.e(TAG, "blockId is null");
            return false;
        }

        ShowLimit showLimit = ShowLimitHelper.getShowLimit(ourBlockId);
        LogUtil.d(TAG, "showLimit-->" + showLimit);
        if (showLimit != null && appBlockInfoMap != null && !appBlockInfoMap.isEmpty()) {
            AppBlockInfo appBlockInfo = appBlockInfoMap.get(ourBlockId);
            if (appBlockInfo != null) {
                try {
                    LogUtil.i(TAG, "impression: " + showLimit.getImpression() + " showLimit：" + appBlockInfo.getShowLimit());
                    // A configured limit of "0" returns true whatever the impression count is.
                    if ("0".equals(appBlockInfo.getShowLimit())) {
                        return true;
                    }
                    // For example, with 3 impressions and a limit of "5" this returns true; at 5
                    // impressions it falls through to the report below and returns false.
                    if (showLimit.getImpression() < Integer.valueOf(appBlockInfo.getShowLimit())) {
                        return true;
                    }
                    // Event "1704" is reported only when a numeric limit has been reached, not for
                    // the other false paths.
                    ReportHelper.Builder builder = new ReportHelper.Builder().setBlockId(ourBlockId).setEventType("1704");
                    ReportHelper.getInstance().reportVideo(builder);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    @Override
    public void setAdData(AdData adData) {
        if (adData != null) {
            this.adData = adData;
        }
    }

    /**
     * The list must be non-null because isEmpty() is called on it first. Once the map exists,
     * later lists are ignored entirely.
     */
    @Override
    public void setAppBlockInfos(List<AppBlockInfo> appBlockInfos) {
        if (!appBlockInfos.isEmpty() && appBlockInfoMap == null) {
            appBlockInfoMap = new HashMap<String, AppBlockInfo>();
            for (AppBlockInfo appBlockInfo : appBlockInfos) {
                if (!TextUtils.isEmpty(appBlockInfo.getOurBlockId())) {
                    appBlockInfoMap.put(appBlockInfo.getOurBlockId(), appBlockInfo);
                }
            }
        }
    }

    @Override
    public void setGlobalConfig(GlobalConfig globalConfig) {
        if (globalConfig != null) {
            // The app key is always overwritten with the client's own key, whatever the server
            // sent.
            globalConfig.setAppkey(ClientProperties.sAppKey);
            int type = globalConfig.getSupportNetworkType();
            // Any network type outside 0..1 is forced to 1; for example -1 or 2 both become 1.
            if (type < 0 || type > 1) {
                globalConfig.setSupportNetworkType(1);
            }
            //设置默认生命周期
            if (globalConfig.getLifeCycle() < 30 * 60 * 1000) {
                // 30 * 60 * 1000 is 1,800,000 ms, so a lifecycle of 600,000 ms is raised to
                // 1,800,000, while 3,600,000 is kept.
                globalConfig.setLifeCycle(30 * 60 * 1000);
            }
            // The timestamp is taken after normalising so the saved copy and the in-memory one
            // carry the same time.
            globalConfig.setTimeStamp(System.currentTimeMillis());
            PrefUtil.putString("banner_global_config", globalConfig.encode(null).toString());
            this.globalConfig = globalConfig;
        }
    }

    @Override
    public void setServerInfo(ServerInfo serverInfo) {
        // Only the first non-null server info is kept; later ones are dropped.
        if (serverInfo != null && mServerInfo == null) {
            mServerInfo = serverInfo;
        }
    }

    @Override
    public void setThirdPartyAppInfos(List<ThirdPartyAppInfo> thirdPartyAppInfos) {
        if (!thirdPartyAppInfos.isEmpty() && thirdPartyAppInfoMap == null) {
            thirdPartyAppInfoMap = new HashMap<String, ThirdPartyAppInfo>();
            for (ThirdPartyAppInfo thirdPartyAppInfo : thirdPartyAppInfos) {
                if (!TextUtils.isEmpty(thirdPartyAppInfo.getThirdPartyName())) {
                    thirdPartyAppInfoMap.put(thirdPartyAppInfo.getThirdPartyName(), thirdPartyAppInfo);
                }
            }
        }
    }

    @Override
    public void setThirdPartyBlockInfos(List<ThirdPartyBlockInfo> thirdPartyBlockInfos) {
        if (!thirdPartyBlockInfos.isEmpty() && thirdPartyBlockInfoMap == null) {
            thirdPartyBlockInfoMap = new HashMap<String, ThirdPartyBlockInfo>();
            for (ThirdPartyBlockInfo thirdPartyBlockInfo : thirdPartyBlockInfos) {
                if (!TextUtils.isEmpty(thirdPartyBlockInfo.getBlockId())) {
                    thirdPartyBlockInfoMap.put(thirdPartyBlockInfo.getBlockId(), thirdPartyBlockInfo);
                }
                //对configs(第三方：配置权重)和priority(第三方:配置顺序)中的数据，进行ShowLimit同步
                ShowLimitHelper.syncShowLimit(thirdPartyBlockInfo.getBlockId());

                List<ThirdPartyBlockInfo.PriorBlockConfig> priorBlockConfigs = thirdPartyBlockInfo.getPrioritConfig();
                if (priorBlockConfigs != null && !priorBlockConfigs.isEmpty()) {
                    for (ThirdPartyBlockInfo.PriorBlockConfig priorBlockConfig : priorBlockConfigs) {
                        if (priorBlockConfig != null) {
                            // The counter key joins "banner", the platform name and "priorit"; a
                            // platform named "abc" gives "bannerabcpriorit".
                            ShowLimitHelper.syncShowLimit("banner" + priorBlockConfig.getThirdPartyName() + "priorit");
                        }
                    }
                }
                List<ThirdPartyBlockInfo.BlockConfig> blockConfigs = thirdPartyBlockInfo.getConfigs();

                if (blockConfigs != null && !blockConfigs.isEmpty()) {
                    for (ThirdPartyBlockInfo.BlockConfig blockConfig : blockConfigs) {
                        if (blockConfig != null) {
                            // Weighted entries use "banner" plus the platform name, so "abc" gives
                            // "bannerabc", distinct from its priority key.
                            ShowLimitHelper.syncShowLimit("banner" + blockConfig.getThirdPartyName());
                        }
                    }
                }
            }

        }
    }
}
