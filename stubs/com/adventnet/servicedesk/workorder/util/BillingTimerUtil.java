// Stand-in for the service-desk platform's BillingTimerUtil: worklog times (table ChargesTable). Operational hours,
// weekends and holidays are not kept here, so all time counts as operational hours.
package com.adventnet.servicedesk.workorder.util;

import com.adventnet.servicedesk.utils.SDQueryUtil;

import java.util.HashMap;

public class BillingTimerUtil {
    private static BillingTimerUtil instance = new BillingTimerUtil();

    public static BillingTimerUtil getInstance() {
        return instance;
    }

    public HashMap getHours(Long requestId, Long startTime, Long endTime, Long worklogId) {
        HashMap hours = new HashMap();
        long spent = startTime != null && endTime != null ? Math.max(0L, endTime - startTime) : 0L;
        hours.put("operHours", spent);
        hours.put("nonOperHours", 0L);
        hours.put("weekendHours", 0L);
        hours.put("holidayHours", 0L);
        return hours;
    }

    public Long getLastWorkLogTime(Long requestId, Long worklogId) {
        Long last = SDQueryUtil.longValue("SELECT MAX(c.TS_STARTTIME + COALESCE(c.TIMESPENT, 0)) FROM ChargesTable c JOIN WorkOrderToCharge w ON w.CHARGEID = c.CHARGEID"
                + " WHERE w.WORKORDERID = ? AND (? IS NULL OR c.CHARGEID <> ?)", requestId, worklogId, worklogId);
        return last != null ? last : System.currentTimeMillis();
    }
}
