// Stand-in for the service-desk platform's ActionDetail: one configured workflow action.
package com.calvodex.sdpod.v3api.workflow.action;

import org.json.JSONObject;

public class ActionDetail {
    public JSONObject actionJSON;

    public ActionDetail(String actionName, JSONObject actionJSON) {
        this.actionJSON = actionJSON;
    }
}
