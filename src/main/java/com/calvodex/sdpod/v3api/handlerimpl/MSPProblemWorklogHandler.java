/*
 * Authorizes worklog operations under a problem, or under a task whose grandparent is the problem.
 * Users with the SDAccountManager role get a final answer from two checks alone: the operation
 * must be allowed for account managers and the user must be able to view the owning problem. For
 * other users, requests that refer to billed_through or billing_status fields are refused without
 * billed-and-paid permission. Everything else falls back to the inherited check.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;

import org.json.JSONArray;

public class MSPProblemWorklogHandler extends ProblemWorklogHandler
{

    public MSPProblemWorklogHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray userGroups, EntityBeanObject entity, APIRequest request) throws Exception {
            Long parentID = authInfo.parentInfo.getParentId();
        EntityOperation operationToCheck = authInfo.originalEntityOperation;
        String convenienceOperationName = request.convenienceOperationName;
        Entity parentEntity = authInfo.parentInfo.getParentEntity();
        // For a worklog under task 3 of problem 7, parentID becomes 7 instead of 3, so the
        // visibility check below always looks at the problem.
        if(parentEntity.isDescendantOf(Entity.getByName("base_task"))){
            parentID = authInfo.parentInfo.getGrandParentInfo().getParentId();
        }
        // For account managers this decision is final and the parent handler is never consulted.
        if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")){
            if(MSPWorklogUtil.getInstance().isAccManagerAllowedForOperation(operationToCheck, convenienceOperationName) && TaskScopeUtils.getInstance().userAllowedToViewEntity("problem", parentID)){
                return true;
            }
           else{
               return false;
            }
        }

        // The billing permission is needed only when the request refers to one of these two
        // fields.
        if (authInfo.referringField != null && ("billed_through".equals(authInfo.referringField.getName()) || "billing_status".equals(authInfo.referringField.getName()))) {
            if (!MSPBillingUtil.getInstance().canMarkWorklogBilledAndPaid()) {
                return false;
            }
        }
        return super.isAuthorized(authInfo,userGroups,entity,request);
    }
}
