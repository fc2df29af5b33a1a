// Stand-in for the service-desk platform's ServiceTemplateForm: the form of a service template, with the response an operation leaves in it.
package com.calvodex.servicedesk.template.request_templates;

import com.calvodex.servicedesk.mvc.ActionForm;

import java.util.List;

import org.json.JSONObject;

public class ServiceTemplateForm extends ActionForm {

    private Long userId;
    private JSONObject responseObj;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public JSONObject getResponseObj() {
        return responseObj;
    }

    /** The outcome of an operation: its message key, status, message parameters and extra data. */
    public void setResponseObj(String messageKey, String status, List params, Object data) {
        responseObj = new JSONObject().put("message", messageKey).put("status", status)
                .put("params", params == null ? null : new org.json.JSONArray(params)).put("data", data);
    }
}
