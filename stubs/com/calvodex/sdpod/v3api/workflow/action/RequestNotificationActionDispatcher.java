// Stand-in for the service-desk platform's RequestNotificationActionDispatcher: a request workflow's notification action.
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestNotificationActionDispatcher extends WorkFlowNotificationActionDispatcher {
    public RequestNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
        super(workFlowExecutionIO, actionDetail);
    }

    public RequestNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String actionName, JSONObject jsonFromExternalScript) throws JSONException {
        super(workFlowExecutionIO, actionName, jsonFromExternalScript);
    }
}
