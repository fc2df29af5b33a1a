// Stand-in for the service-desk platform's MFAConfigAuditImpl: saves the global MFA settings (data.attributes.is_mfa_enabled)
// on the global access rule (ACCESS_TYPE_FLAG 3 when on, else 2), writes the change in the admin audit history (its entry as
// the TFA utility fills it) and answers the settings.
package com.calvodex.adsf.impl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.adsf.authfactor.impl.MFAConfigurationUtil;
import com.calvodex.adsf.utils.SDTFAUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.wsmfw.ids.authn.base.common.accessrule.AccessRuleUtil;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

public class MFAConfigAuditImpl {
    public JSONObject updateAccessRuleSettings(JSONObject requestObject) throws Exception {
        boolean enabled = requestObject.getJSONObject("data").getJSONObject("attributes").optBoolean("is_mfa_enabled");
        boolean wasEnabled = AccessRuleUtil.getAccessRule(MFAConfigurationUtil.getAccessRuleID()).optLong("ACCESS_TYPE_FLAG", 2) == 3;
        AccessRuleUtil.updateAccessRule(MFAConfigurationUtil.getAccessRuleID(), new JSONObject().put("ACCESS_TYPE_FLAG", enabled ? 3 : 2));
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("operation", "edit");
        ((SDTFAUtil) ServiceDeskUtil.getUtilClassInstance("TFA_UTIL", null)).populateParamMapForGlobalTFA(paramMap);
        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(Arrays.asList(new FieldDiff("mfa", wasEnabled, enabled)), null, paramMap);
        return requestObject;
    }
}
