// Stand-in for the service-desk platform's MFAMigrationHandler: the sign-in factors (two-factor modes) in use
// (table ADSTFAProviderModes). Factor configurations have no ids here.
package com.calvodex.ads.fw.authentication.mfa;

import com.adventnet.servicedesk.utils.SDQueryUtil;

public class MFAMigrationHandler {
    public static Long getAuthnFactorConfigId(String factorName) {
        return null;
    }

    public static void handleTFAModeEnableDisable(String mode, boolean enable) {
        SDQueryUtil.execute("DELETE FROM ADSTFAProviderModes WHERE MODE_NAME = ?", mode);
        if (enable) {
            SDQueryUtil.execute("INSERT INTO ADSTFAProviderModes (MODE_NAME) VALUES (?)", mode);
        }
    }
}
