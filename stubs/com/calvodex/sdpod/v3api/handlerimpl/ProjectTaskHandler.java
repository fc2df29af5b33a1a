// Stand-in for the service-desk platform's ProjectTaskHandler: a new task of a project, or of a project's milestone, refers to the project (and milestone) of the path.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import org.json.JSONObject;

public class ProjectTaskHandler extends DefaultEntityHandler {
    public ProjectTaskHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected void prepareNewBean(APIRequest apiRequest, EntityBeanObject bean) throws Exception {
        super.prepareNewBean(apiRequest, bean);
        for (NavigationInfo nav = apiRequest.navigationInfo; nav != null; nav = nav.getGrandParentInfo()) {
            String parent = nav.getParentEntity().getName();
            if (!bean.has(parent)) {
                bean.put(parent, new JSONObject().put("id", String.valueOf(nav.getParentId())));
            }
        }
    }
}
