/*
 * Parses the third-party blocks behind one block id. decode reads the configs array into
 * BlockConfig entries and the prioritConfig array into PriorBlockConfig entries, and each nested
 * class reads its own JSON keys. A list stays null, not empty, when its array is absent, so
 * callers must check before iterating.
 */
package com.valretix.adutil.parser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The third-party blocks behind one of our blocks: weighted entries (configs) and ordered entries
 * (prioritConfig).
 */
public class ThirdPartyBlockInfo {

    private String blockId;
    private List<BlockConfig> configs;
    private List<PriorBlockConfig> prioritConfig;

    public void decode(JSONObject json) {
        blockId = json.optString("blockId");
        JSONArray array = json.optJSONArray("configs");
        // An absent array leaves the field untouched, so calling decode again on the same object
        // without this array keeps the old entries.
        if (array != null) {
            configs = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                BlockConfig config = new BlockConfig();
                // An element that is not an object passes null to decode, which throws
                // NullPointerException on its first optString call.
                config.decode(array.optJSONObject(i));
                configs.add(config);
            }
        }
        array = json.optJSONArray("prioritConfig");
        if (array != null) {
            prioritConfig = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                PriorBlockConfig config = new PriorBlockConfig();
                config.decode(array.optJSONObject(i));
                prioritConfig.add(config);
            }
        }
    }

    public String getBlockId() {
        return blockId;
    }

    public List<BlockConfig> getConfigs() {
        return configs;
    }

    public List<PriorBlockConfig> getPrioritConfig() {
        return prioritConfig;
    }

    public static class BlockConfig {

        private String thirdPartyName;
        private String thirdBlockId;
        private double rate;
        private int showNumber;

        public void decode(JSONObject json) {
            thirdPartyName = json.optString("thirdPartyName");
            thirdBlockId = json.optString("thirdBlockId");
            // optDouble gives NaN, not 0, when rate is missing or not a number, and a NaN rate
            // makes any sum of rates NaN too.
            rate = json.optDouble("rate");
            // A missing showNumber becomes 0.
            showNumber = json.optInt("showNumber");
        }

        public String getThirdPartyName() {
            return thirdPartyName;
        }

        public String getThirdBlockId() {
            return thirdBlockId;
        }

        public double getRate() {
            return rate;
        }

        public int getShowNumber() {
            return showNumber;
        }
    }

    public static class PriorBlockConfig {

        private String thirdPartyName;
        /**
         * The JSON key differs from BlockConfig's: thirdPartyBlockId here, thirdBlockId there.
         */
        private String thirdPartyBlockId;
        private int showNumber;
        private int index;

        public void decode(JSONObject json) {
            thirdPartyName = json.optString("thirdPartyName");
            thirdPartyBlockId = json.optString("thirdPartyBlockId");
            showNumber = json.optInt("showNumber");
            // A missing index becomes 0, which can't be told apart from an explicit 0.
            index = json.optInt("index");
        }

        public String getThirdPartyName() {
            return thirdPartyName;
        }

        public String getThirdPartyBlockId() {
            return thirdPartyBlockId;
        }

        public int getShowNumber() {
            return showNumber;
        }

        public int getIndex() {
            return index;
        }
    }
}
