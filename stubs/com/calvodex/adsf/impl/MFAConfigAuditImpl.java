// Stand-in for the service-desk platform's MFAConfigAuditImpl: audit of two-factor settings changes; the settings
// pass through unchanged.
package com.calvodex.adsf.impl;

import org.json.JSONObject;

public class MFAConfigAuditImpl {
    public JSONObject updateAccessRuleSettings(JSONObject requestObject) throws Exception {
        return requestObject;
    }
}
