// Stand-in for the service-desk platform's RequestNotificationAPIUtil: $variables of request notifications.
package com.calvodex.sdpod.v3api.notification.request;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class RequestNotificationAPIUtil {
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([\\w.]+)\\}");

    /** The $variables a notification of this type may use, with their display names. */
    public HashMap getDollarVariables(String notifType, ResourceBundle bnd) throws Exception {
        HashMap map = new HashMap();
        for (String field : new String[]{"id", "subject", "description", "status.name", "priority.name", "site.name", "requester.name", "technician.name"}) {
            map.put("${" + field + "}", bnd != null && bnd.containsKey("sdp.common." + field) ? bnd.getString("sdp.common." + field) : field);
        }
        return addOrRemoveMSPSpecificDollarVariables(map, notifType, bnd);
    }

    protected HashMap addOrRemoveMSPSpecificDollarVariables(HashMap map, String notifType, ResourceBundle bnd) {
        return map;
    }

    protected HashMap getTransientMapForSenderDetails() throws Exception {
        return new HashMap();
    }

    /** Puts the values the sender's details carry (getTransientMapForSenderDetails) on the notification's API call. */
    public void setSenderTransientValues(APIRequest apiRequest) throws Exception {
        for (Object entry : getTransientMapForSenderDetails().entrySet()) {
            apiRequest.setTransientValue(String.valueOf(((Map.Entry) entry).getKey()), ((Map.Entry) entry).getValue());
        }
    }

    /** Subject and description with each ${field.sub} replaced by the request's value, put into resultJson. */
    public void getReplacedDollarContent(String description, String subject, WorkOrder woBean, JSONObject resultJson, String templateType, NotificationBean notifyBean, String mode) throws Exception {
        resultJson.put("subject", replace(subject, woBean));
        resultJson.put("description", replace(description, woBean));
    }

    private static String replace(String text, JSONObject bean) {
        if (text == null) {
            return null;
        }
        Matcher m = VARIABLE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Object value = bean;
            for (String part : m.group(1).split("\\.")) {
                value = value instanceof JSONObject ? ((JSONObject) value).opt(part) : null;
            }
            String replacement = value == null || JSONObject.NULL.equals(value) ? "" : value instanceof JSONObject && ((JSONObject) value).has("name") ? ((JSONObject) value).get("name").toString() : value.toString();
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
