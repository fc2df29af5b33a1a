/*
 * Keeps the parent's authorization for project–request associations. When the parent allows it, an
 * add, update or delete done through the "_links" operation under a project must also pass a check
 * that the user may associate with that project.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;

import org.json.JSONArray;

public class MSPProjectRequestAssociationHandler extends ProjectRequestAssociationHandler
{

    public MSPProjectRequestAssociationHandler (ManyToManyRelationship entity)
    {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray userGroups, EntityBeanObject entity,
            APIRequest request) throws Exception
    {
        boolean isUserAuthorized = super.isAuthorized(authInfo,userGroups,entity,request);
        if(!isUserAuthorized){
            // A refusal from the parent is returned as it is.
            return isUserAuthorized;
        }
        EntityOperation operation = authInfo.originalEntityOperation;
        String entityName = authInfo.parentInfo.getParentEntity().getName();
        // Operations other than ADD, UPDATE and DELETE have no case here and keep the parent's
        // result.
        switch (operation) {
            case ADD:
            case UPDATE:
            case DELETE:
                if("_links".equals(request.convenienceOperationName) && "project".equals(entityName)) {
                    // The entity name passed is always "project" here, since the condition above
                    // requires it.
                    isUserAuthorized = MSPProjectUtil.getInstance().isUserAllowedToAssociate(authInfo.parentInfo.getParentEntity().getName(), authInfo.parentInfo.getParentId());
                }
                break;
        }
        return isUserAuthorized;
    }

}
