/*
 * Adds project scoping to change-project association authorization. The inherited check runs
 * first, and a refusal there is returned at once. An add, update or delete sent through the
 * "_links" convenience operation under a "project" parent is then decided by whether the user may
 * associate with that parent project id. Any other operation or parent keeps the inherited result.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;

import org.json.JSONArray;

public class  MSPChangeProjectAssociationHandler extends ChangeProjectAssociationHandler {
    public MSPChangeProjectAssociationHandler(ManyToManyRelationship rel) {
        super(rel);
    }

    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception{
        boolean isUserAuthorized = super.isAuthorized(info, definedRoles, eob,apiRequest);
        if(!isUserAuthorized){
            return isUserAuthorized;
        }

        //doing project scoping
        EntityOperation operation = info.originalEntityOperation;
        String parentEntity = info.parentInfo.getParentEntity().getName();

        // The switch has no default branch, so GET and any other operation fall through and return
        // the inherited answer unchanged.
        switch (operation){
            case ADD:
            case UPDATE:
            case DELETE:
                if ("_links".equals(apiRequest.convenienceOperationName) && "project".equals(parentEntity)){
                    isUserAuthorized = MSPProjectUtil.getInstance().isUserAllowedToAssociate(parentEntity, info.parentInfo.getParentId());
                }
        }
        return isUserAuthorized;
    }
}
