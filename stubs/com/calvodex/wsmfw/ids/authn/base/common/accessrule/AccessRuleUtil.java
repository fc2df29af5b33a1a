// Stand-in for the service-desk platform's AccessRuleUtil.
package com.calvodex.wsmfw.ids.authn.base.common.accessrule;

import com.adventnet.ds.query.Criteria;
import org.json.JSONObject;

public class AccessRuleUtil {
    // TODO-H MSPMFADefaultProductImpl.java:24 return
    public static Criteria getRuleIdSpaceCriteria(int num, Long id, Object value, Object value3, boolean flag) {
        return null;
    }

    // TODO-H MSPTFAUtil.java:322 assign; MSPTFAUtil.java:550 assign
    public static Long createAccessRule(String name, String name1, JSONObject jSONObject) {
        return null;
    }

    // TODO-H MSPTFAUtil.java:1335 arg; MSPTFAUtil.java:1407 arg; MSPTFAUtil.java:484 stmt; MSPTFAUtil.java:555 stmt
    public static Object updateAccessRule(Long id, JSONObject jSONObject) {
        return null;
    }

    // TODO-H MSPTFAUtil.java:498 decl; MSPTFAUtil.java:723 decl
    public static JSONObject getAccessRule(Long id) {
        return null;
    }
}
