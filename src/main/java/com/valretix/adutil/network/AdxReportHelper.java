package com.valretix.adutil.network;

import com.valretix.adutil.parser.AdData;
import com.valretix.adx.config.AdxConfigManager;
import com.valretix.core.config.ConfigProcessor;

/**
 * Adds the DSP side of an event report.
 */
public class AdxReportHelper {

    /**
     * Adds the id of the type's current DSP ad, when there is one.
     */
    public static ReportHelper.Builder addExtraInfo(int type, ReportHelper.Builder builder) {
        // The block id is empty. With no processor or no ad, the builder's ad id is left as it
        // was.
        ConfigProcessor processor = AdxConfigManager.getInstance().getConfigProcessor(type, "");
        AdData adData = processor == null ? null : processor.getAdData();
        if (adData != null) {
            builder.setAdId(adData.getId());
        }
        return builder;
    }
}
