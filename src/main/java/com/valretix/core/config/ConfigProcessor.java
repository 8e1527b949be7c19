/*
 * Holds the loaded config of one ad type: a DSP ad and the parsed parts of an aggregation config.
 * Each list setter rebuilds its map from scratch, so entries from an earlier list vanish, and
 * within one list a later entry with the same key overwrites an earlier one. Getters return the
 * stored objects and maps themselves, and each returns null until its setter has run.
 */
package com.valretix.core.config;

import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.AppBlockInfo;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adutil.parser.ServerInfo;
import com.valretix.adutil.parser.ThirdPartyAppInfo;
import com.valretix.adutil.parser.ThirdPartyBlockInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The config of one ad type. Each setter replaces what was stored; the lists are kept as maps by
 * our block id, third-party name and block id.
 */
public abstract class ConfigProcessor {

    private AdData adData;
    private GlobalConfig globalConfig;
    private ServerInfo serverInfo;
    private Map<String, AppBlockInfo> appBlockInfoMap;
    private Map<String, ThirdPartyAppInfo> thirdPartyAppInfoMap;
    private Map<String, ThirdPartyBlockInfo> thirdPartyBlockInfoMap;

    public void setGlobalConfig(GlobalConfig globalConfig) {
        this.globalConfig = globalConfig;
    }

    public void setAppBlockInfos(List<AppBlockInfo> appBlockInfos) {
        // A null list throws NullPointerException in the loop; an empty list leaves an empty map,
        // not null.
        appBlockInfoMap = new HashMap<>();
        for (AppBlockInfo info : appBlockInfos) {
            // Example: of two entries with ourBlockId "b1", only the second is kept.
            appBlockInfoMap.put(info.getOurBlockId(), info);
        }
    }

    public void setThirdPartyAppInfos(List<ThirdPartyAppInfo> thirdPartyAppInfos) {
        thirdPartyAppInfoMap = new HashMap<>();
        for (ThirdPartyAppInfo info : thirdPartyAppInfos) {
            thirdPartyAppInfoMap.put(info.getThirdPartyName(), info);
        }
    }

    public void setThirdPartyBlockInfos(List<ThirdPartyBlockInfo> thirdPartyBlockInfos) {
        thirdPartyBlockInfoMap = new HashMap<>();
        for (ThirdPartyBlockInfo info : thirdPartyBlockInfos) {
            // Keyed by the block id decoded from each entry. An absent blockId becomes an empty
            // string, so several such entries collapse into one.
            thirdPartyBlockInfoMap.put(info.getBlockId(), info);
        }
    }

    public void setServerInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    public void setAdData(AdData adData) {
        this.adData = adData;
    }

    public AdData getAdData() {
        return adData;
    }

    public Map<String, AppBlockInfo> getAppBlockInfo() {
        // Returns the stored map itself, so a caller's changes alter the stored config.
        return appBlockInfoMap;
    }

    public GlobalConfig getGlobalConfig() {
        return globalConfig;
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public Map<String, ThirdPartyAppInfo> getThirdPartyAppInfo() {
        return thirdPartyAppInfoMap;
    }

    public Map<String, ThirdPartyBlockInfo> getThirdPartyBlockInfos() {
        return thirdPartyBlockInfoMap;
    }
}
