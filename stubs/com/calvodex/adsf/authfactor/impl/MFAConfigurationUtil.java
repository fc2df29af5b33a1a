// Stand-in for the service-desk platform's MFAConfigurationUtil.
package com.calvodex.adsf.authfactor.impl;

public class MFAConfigurationUtil {
    // TODO-H AccountTFAAction.java:289 arg; MSPTFAUtil.java:1335 bool
    public static boolean isTFAForAdminConfigurationEnabled() {
        return false;
    }

    // TODO-H MSPTFAUtil.java:1406 decl; MSPTFAUtil.java:336 arg; MSPTFAUtil.java:495 decl
    public static Long getAccessRuleID() {
        return null;
    }
}
