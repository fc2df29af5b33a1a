// Stand-in for the service-desk platform's WorkFlowNotificationActionDispatcher: a workflow's notification action (no mail server here).
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkFlowNotificationActionDispatcher {
    protected WorkFlowExecutionIO workFlowExecutionIO;
    protected ActionDetail actionDetail;

    public static class NotificationActionDetail {
        public String subject;
        public String description;

        public NotificationActionDetail(JSONObject actionJSON) {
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

    /**
     * Runs the action: the addresses of its organisation roles ("to_org_roles": [ids]) and its own
     * ("to_address"), the subject and description with each $variable of the entity replaced, the
     * attachments its attachment $variables give ("attachments"), then sendMailOrSMS. Answers whether it was sent.
     */
    public boolean dispatch() throws Exception {
        JSONObject action = actionDetail == null || actionDetail.actionJSON == null ? new JSONObject() : actionDetail.actionJSON;
        EntityDOHolder holder = workFlowExecutionIO.entityDOHolder;
        NotificationActionDetail detail = new NotificationActionDetail(action);
        StringBuilder to = new StringBuilder(action.optString("to_address", ""));
        JSONArray roles = action.optJSONArray("to_org_roles");
        if (roles != null) {
            for (int i = 0; i < roles.length(); i++) {
                List<Long> users = RequestWorkFlowRuleUtil.getInstance().getAddressesForOrgRole(roles.getLong(i), holder, detail, NotificationAddressType.TO, workFlowExecutionIO);
                for (Long user : users) {
                    to.append(to.length() == 0 ? "" : ",").append(user);
                }
            }
        }
        detail.subject = replaceVariables(detail.subject, holder);
        detail.description = replaceVariables(detail.description, holder);
        // Attachment $variables (e.g. "${Jobsheet}"): each gives an attachment of the request, sent with the mail.
        HashMap<Long, String> attachments = new HashMap<Long, String>();
        JSONArray attachmentVariables = action.optJSONArray("attachments");
        for (int i = 0; attachmentVariables != null && i < attachmentVariables.length(); i++) {
            Object attachment = holder.getValue(new Variable(attachmentVariables.getString(i).replaceAll("^\\$\\{|\\}$", ""))).getValue();
            if (attachment instanceof JSONObject && ((JSONObject) attachment).has("id")) {
                attachments.put(((JSONObject) attachment).getLong("id"), "request");
            }
        }
        Long entityId = holder.getNewEntityObject() == null ? null : holder.getNewEntityObject().optLong("id");
        return sendMailOrSMS(entityId, detail, to.toString(), action.optString("cc_address", null), "text/html", null, WorkFlowConfig.NotificationModeType.EMAIL, attachments);
    }

    private static String replaceVariables(String text, EntityDOHolder holder) {
        if (text == null) {
            return null;
        }
        Matcher m = Pattern.compile("\\$\\{([\\w.]+)\\}").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Object value = holder.getValue(new Variable(m.group(1))).getValue();
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null || JSONObject.NULL.equals(value) ? "" : value.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Sends the notification; no mail or SMS server runs here, so it is logged and not sent. */
    protected boolean sendMailOrSMS(Long entityID, NotificationActionDetail notificationActionDetail, String toAddress, String cc_address, String contentType, String notificationLanguage, WorkFlowConfig.NotificationModeType notificationMode, HashMap<Long, String> attachmentDetail) throws Exception {
        java.util.logging.Logger.getLogger(WorkFlowNotificationActionDispatcher.class.getName()).info("Notification of " + entityID + " not sent (no mail server here) to " + toAddress + ": " + notificationActionDetail.subject);
        return false;
    }
}
