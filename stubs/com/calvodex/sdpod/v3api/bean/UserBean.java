// Stand-in for the service-desk platform's UserBean: a user's (technician or requester) JSON.
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;

public class UserBean extends EntityBeanObject {
    public JSONArray getAssociatedRoles() {
        return optJSONArray("associated_roles");
    }

    public JSONArray getAssociatedSites() {
        return optJSONArray("associated_sites");
    }

    public void setAssociatedSites(JSONArray sites) {
        put("associated_sites", sites);
    }

    public Boolean getEnableDCLogin() {
        return optBoolean("enable_dc_login", false);
    }

    public String getDCRole() {
        return optString("dc_role", null);
    }
}
