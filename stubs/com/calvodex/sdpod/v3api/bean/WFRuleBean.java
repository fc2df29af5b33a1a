// Stand-in for the service-desk platform's WFRuleBean: a workflow rule's JSON.
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;

public class WFRuleBean extends EntityBeanObject {
    public JSONArray getActions() {
        return optJSONArray("actions");
    }

    public JSONArray getEvents() {
        return optJSONArray("events");
    }
}
