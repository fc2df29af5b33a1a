// Stand-in for the service-desk platform's ADSTwoFactorHandler: the global two-factor switch (GlobalConfig, category
// MFA, parameter ENABLED) and users' two-factor enrolments.
package com.calvodex.ads.fw.authentication.twofactor;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

public class ADSTwoFactorHandler {
    public static void deleteUserEnrollment(Criteria criteria) throws Exception {
        DataAccess.delete(criteria);
    }

    public static void setTwoFactorConfigStatus(boolean enabled) {
        GlobalConfigUtil.getInstance().setGlobalConfigValue("ENABLED", "MFA", String.valueOf(enabled));
    }
}
