// Stand-in for the service-desk platform's NotificationContentForm: the notification-content form, mapping each $variable of a module to its form property.
package com.calvodex.servicedesk.notification.form;

import com.calvodex.servicedesk.mvc.ActionForm;

import java.util.HashMap;

public class NotificationContentForm extends ActionForm {

    private String module;

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    protected HashMap getProjectVariableMap() {
        return new HashMap();
    }

    protected HashMap getTaskVariableMap() {
        return new HashMap();
    }

    protected HashMap getCommentVariableMap() {
        return new HashMap();
    }

    /** The $variable map of the form's module. */
    public HashMap getVariableMap() {
        if ("Project".equals(module) || "MileStone".equals(module)) {
            return getProjectVariableMap();
        }
        if ("Task".equals(module)) {
            return getTaskVariableMap();
        }
        return getCommentVariableMap();
    }
}
