// Stand-in for the service-desk platform's SDTFAUtil.
package com.calvodex.adsf.utils;

public class SDTFAUtil {
    // TODO-H AccountTFAAction.java:288 arg; MSPTFAUtil.java:96 bool
    public boolean isTwoFactorAuthEnabled() {
        return false;
    }
}
