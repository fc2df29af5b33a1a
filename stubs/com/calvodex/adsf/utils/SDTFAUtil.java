// Stand-in for the service-desk platform's SDTFAUtil: whether two-factor sign-in is on (GlobalConfig, category MFA,
// parameter ENABLED).
package com.calvodex.adsf.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class SDTFAUtil {
    public boolean isTwoFactorAuthEnabled() {
        return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("MFA", "ENABLED");
    }
}
