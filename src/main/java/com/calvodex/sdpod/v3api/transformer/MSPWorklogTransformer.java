/*
 * Shapes worklog JSON for external API calls. It saves a pre-transform copy as the request's
 * "newBean" transient, runs the base transform, and then removes fields. The removed fields are
 * those the worklog util deems removable for the parent module and contract, plus, for users
 * holding the SDAccountManager role, every key outside the account-manager allow list. The parent
 * module name comes from the navigation info's parent entity, unless the path starts at
 * "worklogs". Cost field permission is overridden as well: internal requests and contract-linked
 * request worklogs never get cost fields.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MSPWorklogTransformer extends WorklogTransformer {

    public MSPWorklogTransformer(Entity entity) {
		super(entity);
	}
    
    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(!apiRequest.isInternalReq) {
            // The clone is taken before super runs, so the transient holds the entity as it was
            // before any transformation.
            apiRequest.setTransientValue("newBean", entityJSON.clone());
        }
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        if(!apiRequest.isInternalReq) {
            String moduleName = null;
            if(!"worklogs".equals(apiRequest.firstTokenInPath) && navInfo != null) {
                moduleName = navInfo.getParentEntity().getName();
            }
            MSPWorklogBean mspBean = (MSPWorklogBean) entityJSON;
            Long contractId = null;
            Boolean allowTaskWorklogBilling =  MSPBillingUtil.getInstance().canAllowTaskWorklogBilling(null,mspBean.getId());
            // && binds tighter than ||, so request worklogs always resolve a contract, while task
            // worklogs do so only when task worklog billing is allowed. Any other module leaves
            // contractId null.
            if("request".equals(moduleName)  || "request_task".equals(moduleName) && allowTaskWorklogBilling) {
            	contractId = getWorklogContractID(mspBean);
            }
            ArrayList removableList = MSPWorklogUtil.getInstance().getRemovableFieldsForWorklogMeta(
                    contractId,moduleName);
            if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
                ArrayList allowedFields = MSPWorklogUtil.getInstance().getFieldsForAccManager();
                if(moduleName != null) {
                    // Adding the module name keeps the key that names the parent entity, for
                    // example "request", from being stripped for account managers.
                    allowedFields.add(moduleName);
                }
                JSONObject clonedJson = (JSONObject)entityJSON.clone();
                Set<String>fields = clonedJson.keySet();
                // After removeAll, fields holds only the keys outside the allow list, and these
                // are queued for removal.
                fields.removeAll(allowedFields);
                removableList.addAll(fields);
            }
            // Removal happens once at the end, so both the meta-based list and the account-manager
            // list apply to entityJSON.
            for(int i = 0; i< removableList.size(); i++) {
                entityJSON.remove((String)removableList.get(i));
            }
        }
    }
    
    /**
     * Internal requests always get false. A worklog under a request that resolves to a contract
     * also gets false. Every other case defers to the base permission check.
     */
    @Override
    protected boolean checkUserPermissionForCostFields(EntityBeanObject entityJSON, NavigationInfo navInfo) throws Exception {
        // Logic to figure out whether to return the cost fields or not.
        Boolean allowCostFields = false;
        APIRequest apiRequest = APIContext.getAPIRequest();
        boolean isInternalReq = apiRequest.isInternalReq;
        if(isInternalReq) {
            return allowCostFields;
        }
        
        String moduleName = null;
        if(!"worklogs".equals(apiRequest.firstTokenInPath) && navInfo != null) {
            moduleName = navInfo.getParentEntity().getName();
        }
        if("request".equals(moduleName)) {
            MSPWorklogBean mspBean = (MSPWorklogBean) entityJSON;
            Long contractId = getWorklogContractID(mspBean);
            if(contractId != null) {
                return allowCostFields;
            }
        }
        allowCostFields = super.checkUserPermissionForCostFields(entityJSON, navInfo);
        return allowCostFields;            
    }
    
    /**
     * The contract id on the bean wins. Otherwise it is looked up using the worklog id as the
     * charge id, and it may still come back null.
     */
    private Long getWorklogContractID(MSPWorklogBean mspBean) throws Exception {
        Long contractId = mspBean.getContractID(); 
        if(contractId == null) {
            contractId = MSPBillingUtil.getInstance().getContractIdFromChargeId(mspBean.getId());
        }
        return contractId;
    }

}
