// Stand-in for the service-desk platform's WorklogHandler: a new worklog given no owner is the calling technician's.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

public class WorklogHandler extends DefaultEntityHandler {
    public WorklogHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected void prepareNewBean(APIRequest apiRequest, EntityBeanObject bean) throws Exception {
        super.prepareNewBean(apiRequest, bean);
        if (bean.optJSONObject("owner") == null && apiRequest.userId != null) {
            bean.put("owner", new JSONObject().put("id", String.valueOf(apiRequest.userId)));
        }
    }
}
