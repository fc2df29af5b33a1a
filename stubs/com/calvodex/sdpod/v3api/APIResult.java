// Stand-in for the service-desk platform's APIResult: what a V3 API operation answers.
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

public class APIResult {
    public EntityOrRelationshipResponse er;

    public APIResult(EntityOrRelationshipResponse er) {
        this.er = er;
    }

    public JSONObject getResultJSON(EntityOperation operation) {
        return er.getResultJSON(operation);
    }
}
