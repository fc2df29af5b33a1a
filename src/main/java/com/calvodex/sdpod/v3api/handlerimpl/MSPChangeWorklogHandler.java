/*
 * Decides who may act on worklogs of changes and change tasks. Account managers are judged only by
 * an operation check and by whether they can view the owning change. Other users are refused
 * billing-field access without billing permission, and otherwise fall back to the inherited check.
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

public class MSPChangeWorklogHandler extends ChangeWorklogHandler {

    public MSPChangeWorklogHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {

        Long parentID = info.parentInfo.getParentId();
        EntityOperation operationToCheck = info.originalEntityOperation;
        String convenienceOperationName = apiRequest.convenienceOperationName;
        Entity parentEntity = info.parentInfo.getParentEntity();

        // For a worklog under a task, the parent is the task, so the grandparent id is used
        // instead; the view check below is always made against "change".
        if (parentEntity.isDescendantOf(Entity.getByName("base_task"))) {
            parentID = info.parentInfo.getGrandParentInfo().getParentId();
        }

        // Account managers never reach the billing check or the inherited check: they pass only if
        // both the operation check and the view check succeed, and are refused otherwise.
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
            if(MSPWorklogUtil.getInstance().isAccManagerAllowedForOperation(operationToCheck, convenienceOperationName)){
            	     TaskScopeUtils taskInstance=TaskScopeUtils.getInstance();
            			if(taskInstance.userAllowedToViewEntity("change", parentID)){
            		 	return true;
            		 }
            }
            return false;
        }

        // Requests that refer to billed_through or billing_status are refused when the user may
        // not mark worklogs billed and paid; without a referring field this check is skipped.
        if (info.referringField != null && ("billed_through".equals(info.referringField.getName()) || "billing_status".equals(info.referringField.getName())) && !MSPBillingUtil.getInstance().canMarkWorklogBilledAndPaid()) {
            return false;
        }

        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }
}
