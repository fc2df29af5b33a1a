// Stand-in for the service-desk platform's BaseType: the value a rule variable resolves to.
package com.calvodex.sdpod.v3api.rule;

import org.json.JSONObject;

public class BaseType {
    private final Object value;

    protected BaseType(Object value) {
        this.value = value;
    }

    public static BaseType getBaseType(Object value) {
        return new BaseType(value);
    }

    public static BaseType getBaseType(JSONObject value) {
        return new BaseType(value);
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? null : value.toString();
    }
}
