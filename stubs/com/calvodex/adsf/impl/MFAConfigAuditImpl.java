// Stand-in for the service-desk platform's MFAConfigAuditImpl.
package com.calvodex.adsf.impl;

import org.json.JSONObject;

public class MFAConfigAuditImpl {
    public JSONObject updateAccessRuleSettings(JSONObject requestObject) throws Exception {
        return requestObject;
    }
}
