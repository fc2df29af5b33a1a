// Stand-in for the service-desk platform's MFAMigrationHandler.
package com.calvodex.ads.fw.authentication.mfa;

public class MFAMigrationHandler {
    // TODO-H MSPTFAUtil.java:314 arg; MSPTFAUtil.java:519 arg
    public static Long getAuthnFactorConfigId(String name) {
        return null;
    }

    // TODO-H MSPTFAUtil.java:432 stmt
    public static void handleTFAModeEnableDisable(String name, boolean flag) {
    }
}
