// Stand-in for the service-desk platform's EntityMessages: the messages of a V3 API response.
package com.calvodex.sdpod.v3api.message;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntityMessages {
    private final JSONArray messages = new JSONArray();
    private MessageType finalStatus = MessageType.SUCCESS;
    private int failureCode = 4000;

    public EntityMessages() {
    }

    public EntityMessages(Long userId) {
    }

    public void addFailure(Exception ex) {
        JSONObject msg = new JSONObject();
        int code = 4000;
        String text = ex.getMessage();
        if (ex instanceof SDPAPIException) {
            SDPAPIException apiEx = (SDPAPIException) ex;
            code = apiEx.getStatusCode();
            if (apiEx.getField() != null) {
                msg.put("field", apiEx.getField());
            }
        }
        msg.put("status_code", code);
        msg.put("type", "failed");
        if (text != null) {
            msg.put("message", text);
        }
        messages.put(msg);
        finalStatus = MessageType.FAILED;
        failureCode = code == 4002 || code == 4007 ? code : 4000;
    }

    /** Adds the bundle text of a key as a success message. */
    public void addLocalizedSuccessMessage(String message) {
        JSONObject msg = new JSONObject();
        msg.put("status_code", 2000);
        msg.put("type", "success");
        msg.put("message", SDResourceBundle.getI18nMsg(message));
        messages.put(msg);
    }

    /** Adds the bundle text of a key as a message of the given type. */
    public void addLocalizedMesasge(MessageType type, String key) {
        JSONObject msg = new JSONObject();
        msg.put("status_code", type == MessageType.FAILED ? 4000 : 2000);
        msg.put("type", type.name().toLowerCase());
        msg.put("message", SDResourceBundle.getI18nMsg(key));
        messages.put(msg);
        if (type == MessageType.FAILED) {
            finalStatus = MessageType.FAILED;
            failureCode = 4000;
        }
    }

    public void addMessages(EntityMessages other) {
        if (other == null) {
            return;
        }
        for (int i = 0; i < other.messages.length(); i++) {
            messages.put(other.messages.get(i));
        }
        if (other.finalStatus == MessageType.FAILED) {
            finalStatus = MessageType.FAILED;
            failureCode = other.failureCode;
        }
    }

    public MessageType getFinalStatus() {
        return finalStatus;
    }

    public JSONObject getResponseStatus() {
        JSONObject status = new JSONObject();
        boolean failed = finalStatus == MessageType.FAILED;
        status.put("status_code", failed ? failureCode : 2000);
        status.put("status", failed ? "failed" : "success");
        if (messages.length() > 0) {
            status.put("messages", messages);
        }
        return status;
    }
}
