/*
 * Checks approvers added to purchase orders against account boundaries, on top of the base
 * purchase approval checks. validateApproval first runs the inherited checks, then, for additions
 * only, compares the approver's access with the account that owns the purchase order and rejects
 * approvers outside it.
 */
package com.calvodex.servicedesk.purchase.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Map;

public class MSPPurchaseApprovalValidator extends PurchaseApprovalValidator {

	private static MSPPurchaseApprovalValidator msppurchaseApprovalValidator = null;
	
	protected MSPPurchaseApprovalValidator() {
		
	}
	
	/**
	 * Creates the instance on first call and returns that same object on later calls.
	 */
	public static PurchaseApprovalValidator getInstance() {
		if(msppurchaseApprovalValidator==null) {
			msppurchaseApprovalValidator = new MSPPurchaseApprovalValidator();
		}
		return msppurchaseApprovalValidator;
	}
	
	
	@Override
	public void validateApprovalLevel(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception 
	{
		super.validateApprovalLevel(diff, currentBean, apiRequest);
	}
	
	@Override
	public void validateApproval(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception 
	{
		super.validateApproval(diff, currentBean, apiRequest);
		// Only additions get the account check; other operations keep just the inherited
		// validation.
		if(apiRequest.operation.equals(EntityOperation.ADD))
		{
			Long userId = currentBean.getJSONObject("approver").getLong("id");
			Long poId = (Long) apiRequest.getTransientValue("approval_module_id");
			Long accountId = MSPDeskUtil.getInstance().getPOAccountId(poId);
        	// Purchase orders of the MSP organization skip the restriction, so any approver passes
        	// for them.
        	if(!AccountUtil.getInstance().isMSPOrganization(accountId)) {
        		boolean isRestricted = true;
        		if(ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
        			isRestricted = AccountUtil.getInstance().isTechRestrictedForAccount(accountId, userId);
        		}
        		else {
        			Long reqAccId = AccountUtil.getInstance().getRequesterAccount(userId);
        			// A requester is allowed only when their account is the MSP organization or
        			// equals the purchase order's account; for example, requester account 7 and
        			// order account 7 give false, so no error is thrown.
        			isRestricted = !AccountUtil.getInstance().isMSPOrganization(reqAccId) && !reqAccId.equals(accountId);
        		}
        		if(isRestricted) {
        			throw new SDPAPIException("sdp.admin.api.input.invalid", new Object[]{"approver"}, 4001, "approver");
        		}
        	}
		}
	}
}
