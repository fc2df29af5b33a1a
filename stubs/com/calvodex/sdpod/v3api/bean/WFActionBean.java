// Stand-in for the service-desk platform's WFActionBean: a workflow action's JSON.
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;

public class WFActionBean extends EntityBeanObject {
    public String getActionType() {
        return optString("action_type", null);
    }

    public String getSubActionType() {
        return optString("sub_action_type", null);
    }

    public JSONArray getFieldUpdateActions() {
        return optJSONArray("field_update_actions");
    }

    public JSONArray getSubRules() {
        JSONArray rules = optJSONArray("sub_rules");
        return rules == null ? new JSONArray() : rules;
    }
}
