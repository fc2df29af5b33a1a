// Stand-in for the service-desk platform's ADSTwoFactorHandler: the global two-factor switch (GlobalConfig, category
// MFA, parameter ENABLED) and users' two-factor enrolments.
package com.calvodex.ads.fw.authentication.twofactor;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.SDQueryUtil;

public class ADSTwoFactorHandler {
    public static void deleteUserEnrollment(Criteria criteria) throws Exception {
        DataAccess.delete(criteria);
    }

    public static void setTwoFactorConfigStatus(boolean enabled) {
        SDQueryUtil.execute("DELETE FROM GlobalConfig WHERE CATEGORY = 'MFA' AND PARAMETER = 'ENABLED'");
        SDQueryUtil.execute("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('MFA', 'ENABLED', ?)", String.valueOf(enabled));
    }
}
