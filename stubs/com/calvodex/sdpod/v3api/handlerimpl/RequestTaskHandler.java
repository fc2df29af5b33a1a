// Stand-in for the service-desk platform's RequestTaskHandler: a new task of a request refers to the request of the path.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

public class RequestTaskHandler extends DefaultEntityHandler {
    public RequestTaskHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected void prepareNewBean(APIRequest apiRequest, EntityBeanObject bean) throws Exception {
        super.prepareNewBean(apiRequest, bean);
        if (apiRequest.navigationInfo != null && !bean.has("request")) {
            bean.put("request", new JSONObject().put("id", String.valueOf(apiRequest.navigationInfo.getParentId())));
        }
    }
}
