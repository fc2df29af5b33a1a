// Stand-in for the service-desk platform's WorkFlowConfig: the workflow settings of one module.
package com.calvodex.sdpod.v3api.workflow.config;

import org.json.JSONArray;

public class WorkFlowConfig {
    public String module;
    public JSONArray attachment_dollar_variables;

    public enum WorkFlowType {
        BUSINESS_RULE, CUSTOM_TRIGGER
    }

    public enum NotificationModeType {
        EMAIL, SMS
    }

    public enum ActionType {
        FIELD_UPDATE, NOTIFICATION, SUB_RULES, CUSTOM_FUNCTION;

        public static ActionType getValueForString(String value) {
            for (ActionType t : values()) {
                if (t.name().equalsIgnoreCase(value)) {
                    return t;
                }
            }
            return null;
        }

        public enum SubActionType {
            CONDITIONAL_ACTION, IF_ELSE, IF_IF;

            public static SubActionType getValueForString(String value) {
                for (SubActionType t : values()) {
                    if (t.name().equalsIgnoreCase(value)) {
                        return t;
                    }
                }
                return null;
            }
        }
    }

    public WorkFlowConfig(String module) {
        this.module = module;
    }
}
