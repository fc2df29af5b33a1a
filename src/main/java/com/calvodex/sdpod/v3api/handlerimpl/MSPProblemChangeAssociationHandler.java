/*
 * Decides whether a problem–change association request may proceed. Only technicians, the system
 * user or a request with no user id get past the first gate, and everyone else is refused without
 * consulting the parent handler. Requests coming through links go straight to the inherited check.
 * When a change is being added under a problem, an account restriction check on that change and
 * problem pair must pass before the inherited authorization is asked.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;

import org.json.JSONArray;

public class MSPProblemChangeAssociationHandler extends ProblemChangeAssociationHandler
{

    public MSPProblemChangeAssociationHandler(ManyToManyRelationship entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized (AuthInfo authInfo, JSONArray userGroupIds,
            EntityBeanObject baseEntityBeanObject,
            APIRequest parentRequest) throws Exception
    {
        // A null userId passes this gate, as does the system user, so requests with no user id are
        // treated like technician requests.
        if ((parentRequest.userId == null || parentRequest.userId.equals(ServiceDeskUtil.getInstance().getSystemUser())) || ServiceDeskUtil.getInstance().isTechnicianCheck(parentRequest.userId)) {
            if (authInfo.isFromLinks()) {
                // /links
                return super.isAuthorized(authInfo, userGroupIds, baseEntityBeanObject, parentRequest);
            }
            String entityName = parentRequest.navigationInfo.getParentEntity().getName();
            Long entityID = parentRequest.navigationInfo.getParentId();
            EntityOperation operation = authInfo.originalEntityOperation;
            // Only an ADD made under a "problem" parent gets the account check. Updates, deletes
            // and additions under any other parent go straight to the inherited check. For
            // example, adding a change to problem 5 calls the check with that change's id and 5.
            if (operation.equals(EntityOperation.ADD) && "problem".equals(entityName)) {
                // The change id is read from the nested "change" bean of the request body, not
                // from the navigation path.
                Long changeId =baseEntityBeanObject.getEntityBeanObject("change").getId();
                if (!MSPFactory.getMSPDeskUtil().checkproblemchangeaccountrestriction(changeId,entityID)) {
                    return false;
                }
            }
            return super.isAuthorized(authInfo, userGroupIds, baseEntityBeanObject, parentRequest);
        }
        return false;
    }
}
