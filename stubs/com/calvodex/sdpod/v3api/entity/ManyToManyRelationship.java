// Stand-in for the service-desk platform's ManyToManyRelationship: an association entity of the V3 API registry.
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

public class ManyToManyRelationship extends Entity {
    protected ManyToManyRelationship(String key, JSONObject def) {
        super(key, def);
    }
}
