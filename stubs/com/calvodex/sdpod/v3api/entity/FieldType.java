// Stand-in for the service-desk platform's FieldType (kind of value an entity field holds).
package com.calvodex.sdpod.v3api.entity;

public enum FieldType {
    STRING, NUMBER, BOOLEAN, DATETIME, TIMEDIFF, REFERED_FIELD, JSON, COLLECTION,
    /** A list of another entity's rows held under this one ("Table.COLUMN|SUB_ENTITY|entity": COLUMN of its table holds this one's id). */
    SUB_ENTITY;

    /** The JSON a stored value is shown as: {hours, minutes, value} for a time span, {value, display_value} for a date. */
    public Object getValueToDisplay(Long value, Field field) {
        if (value == null) {
            return org.json.JSONObject.NULL;
        }
        if (this == TIMEDIFF) {
            org.json.JSONObject json = new org.json.JSONObject();
            json.put("hours", String.valueOf(value / 3600000L));
            json.put("minutes", String.valueOf((value % 3600000L) / 60000L));
            json.put("value", String.valueOf(value));
            return json;
        }
        if (this == DATETIME) {
            return new org.json.JSONObject().put("value", String.valueOf(value)).put("display_value", new java.util.Date(value).toString());
        }
        return value;
    }
}
