// Stand-in for the service-desk platform's BillingTimerUtil.
package com.adventnet.servicedesk.workorder.util;

import java.util.HashMap;

public class BillingTimerUtil {
    private static BillingTimerUtil instance = new BillingTimerUtil();

    public static BillingTimerUtil getInstance() {
        return instance;
    }

    // TODO-H MSPRequestWorklogHandler.java:260 decl; MSPWorklogHandler.java:490 decl
    public HashMap getHours(Long id, Long id1, Long id2, Long id3) {
        return null;
    }

    // TODO-H MSPWorklogUtil.java:149 decl
    public Long getLastWorkLogTime(Long id, Long id1) {
        return id;
    }
}
