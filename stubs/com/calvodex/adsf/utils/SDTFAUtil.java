// Stand-in for the service-desk platform's SDTFAUtil: whether two-factor sign-in is on (GlobalConfig, category MFA,
// parameter ENABLED); the edition's two-factor utility (TFA_UTIL) is set up when the desk starts (Main).
package com.calvodex.adsf.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Map;

import org.json.JSONObject;

public class SDTFAUtil {
    public boolean isTwoFactorAuthEnabled() {
        return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("MFA", "ENABLED");
    }

    /** What the desk's start does to the two-factor settings: nothing in the base. */
    public void handleTFADuringStartup() {
    }

    /** Whether two-factor sign-in is set up for the user: when it is on. */
    public boolean isTFAConfiguredForUser(Long userId) {
        return isTwoFactorAuthEnabled();
    }

    /** The history entry of a change to the global two-factor settings: the caller's entries as they are. */
    public void populateParamMapForGlobalTFA(Map<String, Object> paramMap) {
    }

    /** The access rules the MFA settings page lists ({"data": [rule...]}): all of them. */
    public void retainDefaultAccessRuleOnlyForMSP(JSONObject mfaResponse) {
    }
}
