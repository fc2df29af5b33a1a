// Stand-in for the service-desk platform's WorkFlowNotificationActionDispatcher: a workflow's notification action (no mail server here).
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkFlowNotificationActionDispatcher {
    protected WorkFlowExecutionIO workFlowExecutionIO;
    protected ActionDetail actionDetail;

    public static class NotificationActionDetail {
        public String subject;
        public String description;
        public JSONObject actionJSON;

        public NotificationActionDetail(JSONObject actionJSON) {
            this.actionJSON = actionJSON;
            this.subject = actionJSON == null ? null : actionJSON.optString("subject", null);
            this.description = actionJSON == null ? null : actionJSON.optString("description", null);
        }
    }

    public enum NotificationAddressType {
        TO, CC
    }

    public WorkFlowNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
        this.workFlowExecutionIO = workFlowExecutionIO;
        this.actionDetail = actionDetail;
    }

    public WorkFlowNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String actionName, JSONObject jsonFromExternalScript) throws JSONException {
        this(workFlowExecutionIO, new ActionDetail(actionName, jsonFromExternalScript));
    }

    /** Sends the notification; no mail or SMS server runs here, so nothing is sent. */
    protected boolean sendMailOrSMS(Long entityID, NotificationActionDetail notificationActionDetail, String toAddress, String cc_address, String contentType, String notificationLanguage, WorkFlowConfig.NotificationModeType notificationMode, HashMap<Long, String> attachmentDetail) throws Exception {
        return false;
    }
}
