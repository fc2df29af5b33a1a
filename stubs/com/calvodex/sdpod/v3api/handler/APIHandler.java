// Stand-in for the service-desk platform's APIHandler: what the V3 API framework asks of an entity's handler.
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import org.json.JSONArray;

public abstract class APIHandler {
    public abstract boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception;

    public abstract APIResult handleOperation(APIRequest apiRequest) throws Exception;
}
