// Stand-in for the service-desk platform's MFAConfigurationUtil: the global two-factor settings (GlobalConfig, category
// MFA: ACCESS_RULE_ID, ADMIN_CONFIGURATION).
package com.calvodex.adsf.authfactor.impl;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class MFAConfigurationUtil {
    public static boolean isTFAForAdminConfigurationEnabled() {
        return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("MFA", "ADMIN_CONFIGURATION");
    }

    public static Long getAccessRuleID() {
        String id = GlobalConfigUtil.getInstance().getGlobalConfigValue("ACCESS_RULE_ID", "MFA");
        return id != null ? Long.valueOf(id) : null;
    }
}
