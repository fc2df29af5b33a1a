// Stand-in for the service-desk platform's AccessRuleUtil: sign-in access rules (table IDSFwEndpointAccessRule, the
// rule's settings kept as JSON in its DETAILS column).
package com.calvodex.wsmfw.ids.authn.base.common.accessrule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import org.json.JSONObject;

public class AccessRuleUtil {

    /** The criteria selecting one access rule. */
    public static Criteria getRuleIdSpaceCriteria(int space, Long accessRuleId, Object service, Object resource, boolean all) {
        return new Criteria(Column.getColumn("IDSFwEndpointAccessRule", "ACCESS_RULE_ID"), accessRuleId, 0);
    }

    public static synchronized Long createAccessRule(String service, String space, JSONObject details) {
        Long id = SDQueryUtil.longValue("SELECT COALESCE(MAX(ACCESS_RULE_ID), 0) + 1 FROM IDSFwEndpointAccessRule");
        SDQueryUtil.execute("INSERT INTO IDSFwEndpointAccessRule (ACCESS_RULE_ID, DISPLAY_NAME, DETAILS) VALUES (?, ?, ?)",
                id, details.optString("DISPLAY_NAME", null), details.toString());
        return id;
    }

    /** Puts the given settings into the rule's settings. */
    public static synchronized void updateAccessRule(Long accessRuleId, JSONObject changes) {
        JSONObject details = getAccessRule(accessRuleId);
        for (String key : changes.keySet()) {
            details.put(key, changes.get(key));
        }
        details.remove("ACCESS_RULE_ID");
        SDQueryUtil.execute("UPDATE IDSFwEndpointAccessRule SET DETAILS = ?, DISPLAY_NAME = COALESCE(?, DISPLAY_NAME) WHERE ACCESS_RULE_ID = ?",
                details.toString(), details.optString("DISPLAY_NAME", null), accessRuleId);
    }

    /** The rule's settings (empty when there is no such rule). */
    public static JSONObject getAccessRule(Long accessRuleId) {
        String details = SDQueryUtil.stringValue("SELECT DETAILS FROM IDSFwEndpointAccessRule WHERE ACCESS_RULE_ID = ?", accessRuleId);
        return details != null ? new JSONObject(details) : new JSONObject();
    }
}
