// Stand-in for the service-desk platform's NotificationContentForm: the notification-content form, mapping each $variable of a module to its form property
// and filling a notification's text from those properties.
package com.calvodex.servicedesk.notification.form;

import com.calvodex.servicedesk.mvc.ActionForm;

import java.util.HashMap;
import java.util.Map;

public class NotificationContentForm extends ActionForm {

    private String module;
    private final HashMap values = new HashMap();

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

    /** A form property's value, as the notification being filled takes it from its entity. */
    public void setValue(String property, Object value) {
        values.put(property, value);
    }

    /** The text with each $variable of the module's map replaced by its property's value, then the edition's own variables. */
    public String replaceVariables(String content) throws Exception {
        for (Object e : getVariableMap().entrySet()) {
            Object value = values.get(((Map.Entry) e).getValue());
            if (value != null) {
                content = content.replace("$" + ((Map.Entry) e).getKey(), value.toString());
            }
        }
        return replaceMSPVariables(content, this);
    }

    protected String replaceMSPVariables(String content, ActionForm form) throws Exception {
        return content;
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
