// Stand-in for the service-desk platform's MFAConfigAuditImpl: saves the global MFA settings (data.attributes.is_mfa_enabled)
// on the global access rule (ACCESS_TYPE_FLAG 3 when on, else 2) and answers the settings.
package com.calvodex.adsf.impl;

import com.calvodex.adsf.authfactor.impl.MFAConfigurationUtil;
import com.calvodex.wsmfw.ids.authn.base.common.accessrule.AccessRuleUtil;

import org.json.JSONObject;

public class MFAConfigAuditImpl {
    public JSONObject updateAccessRuleSettings(JSONObject requestObject) throws Exception {
        boolean enabled = requestObject.getJSONObject("data").getJSONObject("attributes").optBoolean("is_mfa_enabled");
        AccessRuleUtil.updateAccessRule(MFAConfigurationUtil.getAccessRuleID(), new JSONObject().put("ACCESS_TYPE_FLAG", enabled ? 3 : 2));
        return requestObject;
    }
}
