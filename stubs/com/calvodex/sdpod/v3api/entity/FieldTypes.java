// Stand-in for the service-desk platform's FieldTypes: turns a field's JSON value into its stored value.
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

public class FieldTypes {
    public static Object valueOf(Field field, Object json) {
        if (json == null || JSONObject.NULL.equals(json)) {
            return null;
        }
        FieldType type = field == null ? null : field.getFieldType();
        if (type == FieldType.JSON && (json instanceof JSONObject || json instanceof org.json.JSONArray)) {
            return json.toString();
        }
        if (json instanceof JSONObject) {
            JSONObject obj = (JSONObject) json;
            if (type == FieldType.TIMEDIFF) {
                if (obj.has("value")) {
                    return Long.valueOf(obj.get("value").toString());
                }
                long hours = obj.has("hours") ? Long.parseLong(obj.get("hours").toString()) : 0L;
                long minutes = obj.has("minutes") ? Long.parseLong(obj.get("minutes").toString()) : 0L;
                return (hours * 60L + minutes) * 60000L;
            }
            if (obj.has("value")) {
                return obj.get("value");
            }
            if (obj.has("id")) {
                return obj.get("id");
            }
        }
        return json;
    }
}
