// Stand-in for the service-desk platform's RequestUDFAgent: the additional fields of requests; the base adds no
// referred entities and no field checks.
package com.calvodex.servicedesk.additionalfields;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import org.json.JSONArray;

public class RequestUDFAgent {
    public JSONArray getEntitiesToRefer(EntityBeanObject fieldObject, String context) {
        return new JSONArray();
    }

    public void fieldsAuthorization(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
    }

    public RequestUDFAgent(String arg0) {
    }

    public RequestUDFAgent() {
    }
}
