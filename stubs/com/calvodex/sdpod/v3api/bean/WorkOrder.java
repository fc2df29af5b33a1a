// Stand-in for the service-desk platform's WorkOrder: a request's JSON.
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

public class WorkOrder extends EntityBeanObject {
    protected Long refId(String key) {
        JSONObject ref = optJSONObject(key);
        if (ref == null || !ref.has("id") || ref.isNull("id")) {
            return null;
        }
        return Long.valueOf(ref.get("id").toString());
    }

    public Long getWorkOrderID() {
        return getId();
    }

    public Long getSiteID() {
        return refId("site");
    }

    public void setSiteID(Long siteId) {
        put("site", siteId == null ? JSONObject.NULL : new JSONObject().put("id", siteId));
    }

    public Long getRequesterID() {
        return refId("requester");
    }

    public void setRequester_Ack_Resolution(boolean value) {
        put("requester_ack_resolution", value);
    }
}
