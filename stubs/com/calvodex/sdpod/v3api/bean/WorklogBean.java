// Stand-in for the service-desk platform's WorklogBean: a worklog's JSON, with its time and charges.
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

public class WorklogBean extends EntityBeanObject {
    /** {"hours", "minutes", "value"} of a time in milliseconds. */
    public JSONObject getTimeSpentJSON(Long millis) {
        long ms = millis == null ? 0L : millis;
        JSONObject json = new JSONObject();
        json.put("hours", String.valueOf(ms / 3600000L));
        json.put("minutes", String.valueOf((ms % 3600000L) / 60000L));
        json.put("value", String.valueOf(ms));
        return json;
    }

    public void setTimeSpentJSON(Object timeSpentJSON) {
        put("time_spent", timeSpentJSON);
    }

    public Long getTimeSpentMilliSec() {
        Object t = opt("time_spent");
        if (t instanceof JSONObject) {
            JSONObject ts = (JSONObject) t;
            if (ts.has("value")) {
                return Long.valueOf(ts.get("value").toString());
            }
            long hours = ts.has("hours") ? Long.parseLong(ts.get("hours").toString()) : 0L;
            long minutes = ts.has("minutes") ? Long.parseLong(ts.get("minutes").toString()) : 0L;
            return (hours * 60L + minutes) * 60000L;
        }
        return t == null || JSONObject.NULL.equals(t) ? null : Long.valueOf(t.toString());
    }

    public Double getOtherCharge() {
        return has("other_cost") && !isNull("other_cost") ? getDouble("other_cost") : 0.0;
    }

    public void setTechCharge(double charge) {
        put("owner_cost", charge);
    }

    public void setTotalCharge(Double charge) {
        put("total_cost", charge);
    }

    public Long getOwnerID() {
        JSONObject owner = optJSONObject("owner");
        return owner == null || !owner.has("id") ? null : Long.valueOf(owner.get("id").toString());
    }

    public Long getWorklogTypeId() {
        JSONObject type = optJSONObject("worklog_type");
        return type == null || !type.has("id") ? null : Long.valueOf(type.get("id").toString());
    }
}
