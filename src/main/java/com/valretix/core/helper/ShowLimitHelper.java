package com.valretix.core.helper;

import com.valretix.adutil.parser.ShowLimit;
import com.valretix.common.utils.PrefUtil;

import java.util.Calendar;

/**
 * Counts the impressions of an id per day. The record is kept in PrefUtil as the day it belongs
 * to (yyyymmdd) and the count of that day.
 */
public class ShowLimitHelper {

    /**
     * Today as yyyymmdd. Calendar.MONTH counts from 0, hence the + 1, so day 5 of month index 2 in
     * year Y gives Y * 10000 + 305.
     */
    private static int today() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100
                + calendar.get(Calendar.DATE);
    }

    /**
     * Today's count, or -1 when the id was never synced. A record of an earlier day counts 0.
     */
    private static int todayCount(String id) {
        int day = PrefUtil.getInt(id + "_showDay", 0);
        // A stored day of 0 means no record was ever saved, since save() always writes today() as
        // the day.
        if (day == 0) {
            return -1;
        }
        return day == today() ? PrefUtil.getInt(id + "_showCount", 0) : 0;
    }

    private static void save(String id, int count) {
        PrefUtil.putInt(id + "_showDay", today());
        PrefUtil.putInt(id + "_showCount", count);
    }

    /**
     * Creates today's record for the id, keeping today's count when there is one.
     */
    public static void syncShowLimit(String id) {
        // The max turns the never-synced -1 into a fresh count of 0, and a record from an earlier
        // day into 0 as well.
        save(id, Math.max(todayCount(id), 0));
    }

    /**
     * Today's record, or null when the id was never synced.
     */
    public static ShowLimit getShowLimit(String id) {
        int count = todayCount(id);
        return count < 0 ? null : new ShowLimit(count);
    }

    /**
     * Counts one impression for today.
     */
    public static void updateShowLimit(String id) {
        // An id that was never synced starts at 1 here, not 0.
        save(id, Math.max(todayCount(id), 0) + 1);
    }
}
