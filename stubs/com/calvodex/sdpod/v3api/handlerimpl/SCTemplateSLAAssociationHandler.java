// Stand-in for the service-desk platform's SCTemplateSLAAssociationHandler: the user groups an SLA association of a service template names must be allowed for the template.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class SCTemplateSLAAssociationHandler extends DefaultEntityHandler {
    public SCTemplateSLAAssociationHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        checkUserGroups(apiRequest);
        return super.convertToDO(apiRequest);
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        checkUserGroups(apiRequest);
        super.updateDOForEdit(apiRequest, dobj);
    }

    /** Each user group given (user_groups) must be one UserGroupUtil allows for the association's template. */
    private void checkUserGroups(APIRequest apiRequest) throws Exception {
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        if (!bean.isUserGivenField("user_groups")) {
            return;
        }
        Object template = bean.has("template") ? bean.get("template") : apiRequest.authInfo.oldBean.get("template");
        ArrayList allowed = UserGroupUtil.getInstance().getAllowedUserGroupsForTemplate(apiRequest, Long.valueOf(template.toString()));
        for (Object group : bean.getJSONArray("user_groups")) {
            Object id = group instanceof JSONObject ? ((JSONObject) group).opt("id") : group;
            if (!allowed.stream().anyMatch(a -> String.valueOf(a).equals(String.valueOf(id)))) {
                throw new SDPAPIException("Not allowed for the template", 4001, "user_groups");
            }
        }
    }
}
