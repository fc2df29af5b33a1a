// Stand-in for the service-desk platform's RequestDOHolder: a request's old and new JSON during a workflow run.
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

public class RequestDOHolder extends EntityDOHolder {
    public RequestDOHolder(Entity entity, JSONObject oldobj, JSONObject newobj) {
        super(entity, oldobj, newobj);
    }
}
