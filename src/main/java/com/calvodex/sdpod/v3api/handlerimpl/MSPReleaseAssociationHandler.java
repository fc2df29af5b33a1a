/*
 * Authorizes and filters release associations. Authorization keeps the parent's verdict and, for
 * an add, update or delete through "_links" under a project, also requires that the user may
 * associate with that project. Allowed values for a referred entity are narrowed by release
 * association criteria. These are built from the entity and id found in the request's navigation,
 * taken from the grandparent level when there is one and from the direct parent otherwise.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;
import com.calvodex.servicedesk.release.utils.MSPReleaseUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONArray;

public class MSPReleaseAssociationHandler extends ReleaseAssociationHandler
{
    /**
     * Used for info-level traces of the allowed-values criteria.
     */
    Logger logger = Logger.getLogger(MSPReleaseAssociationHandler.class.getName());

    public MSPReleaseAssociationHandler(ManyToManyRelationship entity)
    {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray userGroups, EntityBeanObject entity,
            APIRequest request) throws Exception
    {
        boolean isUserAuthorized = super.isAuthorized(authInfo,userGroups,entity,request);
        // A refusal from the parent is returned as it is.
        if(!isUserAuthorized){
            return isUserAuthorized;
        }
        EntityOperation operation = authInfo.originalEntityOperation;
        String entityName = authInfo.parentInfo.getParentEntity().getName();
        // Only ADD, UPDATE and DELETE can change the parent's verdict; every other operation falls
        // through.
        switch (operation) {
            case ADD:
            case UPDATE:
            case DELETE:
                // Both conditions must hold: a "_links" operation and a parent entity named
                // "project".
                if("_links".equals(request.convenienceOperationName) && "project".equals(entityName)) {
                    isUserAuthorized = MSPProjectUtil.getInstance().isUserAllowedToAssociate(authInfo.parentInfo.getParentEntity().getName(), authInfo.parentInfo.getParentId());
                }
                break;
        }
        return isUserAuthorized;
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Field referringField, Object referEntData, ArrayList<Join> joinTables, APIRequest apiRequest) throws Exception {
        // The parent's criteria are the base that the release association criteria are added to.
        baseCrit =  super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, referringField, referEntData, joinTables, apiRequest);

        logger.info("@24, modifyCriteriaForReferEntityAllowedValues called");

        // The grandparent level is preferred, so for a request nested two levels deep the id and
        // entity come from the outer entity rather than the immediate parent.
        NavigationInfo navigationInfo = apiRequest.navigationInfo.getGrandParentInfo();

        if(navigationInfo == null){
            // Without a grandparent, the direct parent's navigation info is used.
            navigationInfo = apiRequest.navigationInfo;
        }
        if(navigationInfo != null) {
            Long entityID = navigationInfo.getParentId();
            Entity baseEnt = navigationInfo.getParentEntity();
            logger.info("@27, entityID = "+entityID+", baseEnt.getName() = "+baseEnt.getName());
            // The utility's result is returned as the final criteria, built from the parent
            // criteria, the base entity, the referred entity and the base entity's id.
            return MSPReleaseUtil.getInstance().appendReleaseAssociationCriteria(baseCrit,baseEnt,referEnt,entityID);
        }

        // Without any navigation info, the parent's criteria are returned unchanged.
        return baseCrit;
    }

}
