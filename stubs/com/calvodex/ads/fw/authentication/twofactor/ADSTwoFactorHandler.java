// Stand-in for the service-desk platform's ADSTwoFactorHandler.
package com.calvodex.ads.fw.authentication.twofactor;

import com.adventnet.ds.query.Criteria;

public class ADSTwoFactorHandler {
    // TODO-H MSPTFAUtil.java:371 stmt
    public static void deleteUserEnrollment(Criteria criteria) {
    }

    // TODO-H MSPTFAUtil.java:1366 stmt; MSPTFAUtil.java:1405 stmt
    public static void setTwoFactorConfigStatus(boolean flag) {
    }
}
