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

    protected void setRefId(String key, Long id) {
        put(key, id == null ? JSONObject.NULL : new JSONObject().put("id", id));
    }

    public Long getCategoryID() {
        return refId("category");
    }

    public void setCategoryID(Long id) {
        setRefId("category", id);
    }

    public Long getTemplateID() {
        return refId("template");
    }

    public Long getServiceCategoryID() {
        return refId("service_category");
    }

    public void setServiceCategoryID(Long id) {
        setRefId("service_category", id);
    }

    public Long getServiceSLAId() {
        return refId("service_sla");
    }

    public void setServiceSLAId(Long id) {
        setRefId("service_sla", id);
    }

    /** A service request is one made from a service template (is_service_request). */
    public boolean getIsServiceRequest() {
        return optBoolean("is_service_request", false);
    }

    /** The requester's acknowledgement of the resolution, in the request's closure_info. */
    public void setRequester_Ack_Resolution(boolean value) {
        JSONObject closureInfo = optJSONObject("closure_info");
        put("closure_info", (closureInfo == null ? new JSONObject() : closureInfo).put("requester_ack_resolution", value));
    }
}
