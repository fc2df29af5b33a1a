// Stand-in for the service-desk platform's AssetReplenishmentBean: an asset replenishment rule's JSON.
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

public class AssetReplenishmentBean extends EntityBeanObject {
    public JSONObject getSite() {
        return optJSONObject("site");
    }

    public void setSite(Long siteId) {
        put("site", siteId == null ? JSONObject.NULL : new JSONObject().put("id", siteId.toString()));
    }
}
