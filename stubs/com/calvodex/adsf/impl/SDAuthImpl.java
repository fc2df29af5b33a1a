// Stand-in for the service-desk platform's SDAuthImpl: the sign-in implementation the MSP layer extends. The base asks a
// second factor when two-factor sign-in is on (SDTFAUtil), offers every factor, and MFA is on when the global access
// rule (MFAConfigurationUtil) asks it (ACCESS_TYPE_FLAG 3); no user has backup verification codes or a factor of his own.
package com.calvodex.adsf.impl;

import com.calvodex.adsf.authfactor.impl.MFAConfigurationUtil;
import com.calvodex.adsf.utils.SDTFAUtil;
import com.calvodex.wsmfw.ids.authn.base.common.accessrule.AccessRuleUtil;

import org.json.JSONArray;

public class SDAuthImpl {
    public boolean isTwoFactorAuthEnabled(String user, String domain) {
        return new SDTFAUtil().isTwoFactorAuthEnabled();
    }

    public void getEnabledTwoFactorAuthConfig(String loginName, String domainName, JSONArray tfaArray) {
    }

    public boolean isMFAConfiguredForAnyModule(String login, String domain) {
        return AccessRuleUtil.getAccessRule(MFAConfigurationUtil.getAccessRuleID()).optLong("ACCESS_TYPE_FLAG", 2) == 3;
    }

    public boolean isBackupVerificationCodeConfigured(String user, String domain) {
        return false;
    }

    public boolean isTFAModeEnabled(String loginName, String domainName, String authenticatorMode) {
        return false;
    }
}
