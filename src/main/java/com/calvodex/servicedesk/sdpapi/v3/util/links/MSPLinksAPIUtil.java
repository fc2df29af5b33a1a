/*
 * Adds MSP actions to the links the base class builds for a request: associating a billing
 * contract, setting billability, changing the account and printing a job sheet. A single instance
 * is resolved once in a static block and returned by getInstance. Extra links are added only when
 * the base result is not null and the current user is a technician holding the ModifyRequests
 * role. Each link has its own further condition, taken from billing settings, the request bean or
 * the request's DataObject.
 */
package com.calvodex.servicedesk.sdpapi.v3.util.links;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPLinksAPIUtil extends LinksAPIUtil {
    private static final Logger LOGGER = Logger.getLogger(MSPLinksAPIUtil.class.getName());
    private static MSPLinksAPIUtil util = null;

    static {
    	// This runs when the class is first loaded. If the lookup throws, the exception is logged
    	// and the null check below still leaves a non-null instance.
    	try {
	    	ServiceDeskUtil.getInstance();
	        util = (MSPLinksAPIUtil) ServiceDeskUtil.getUtilClassInstance("LINKS_API_UTIL", null);
    	}
    	catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while trying to get the instance of MSPLinksAPIUtil",e);
		}
    	if(util == null) {
    		util = new MSPLinksAPIUtil();
    	}
    	
    }

    public static synchronized MSPLinksAPIUtil getInstance() {
        return util;
    }

    /**
     * Protected, so subclasses can exist while other callers go through getInstance.
     */
    protected MSPLinksAPIUtil() {
    }

    @Override
    public JSONArray getRequestLinksDetails(Long woId, boolean isTech, Long userId, DataObject woDO, WorkOrder woBean) throws Exception {
    	JSONArray requestLinks =  super.getRequestLinksDetails(woId, isTech, userId, woDO, woBean);
    	if(requestLinks!=null && ServiceDeskUtil.getInstance().isTechnician() && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")) {
    		// Both checks must pass: the global billing setting, and the role-aware check for this
    		// particular request.
    		if(MSPBillingUtil.getInstance().allowBillingContractChangeInRequest() && MSPBillingUtil.getInstance().canAssociateBillingContractWithRoleCheck(woId)) {
    			addEntryForJSONObject("associate_contract", "post", requestLinks);
    		}
    		
    		//The contract id comes from the woBean when given, else from the stored request; fixed charge contracts get no set billable link
    		Long accountContractId = null;
    		if (woBean != null) {
    			JSONObject contractObj = woBean.optJSONObject("accountcontract");
    			if(contractObj!=null) {
    				try {
    					// A contract id that does not parse as a number is treated as no contract,
    					// so no set_billablility link is added.
    					accountContractId = Long.parseLong(contractObj.getString("id"));
    				}
    				catch(NumberFormatException e) {
    					//ignore
    					accountContractId =null;
    				}
    			}
    		} 
    		else {
    			accountContractId = MSPBillingUtil.getInstance().getContractId(woId);
    		}
    		// Null, zero or negative ids skip the plan lookup entirely.
    		if (accountContractId != null && accountContractId > 0) {
    			String planType = MSPBillingUtil.getInstance().getPlanType(accountContractId);
    			if(!"Fixed Charge".equals(planType)) {
    				addEntryForJSONObject("set_billablility", "post", requestLinks);
    			}
    		}
    		
    		// The && binds tighter than ||, so the link appears either when the request has a
    		// mapping row with a non-null ACCOUNTID, or on an SCP license regardless of mapping.
    		if(woDO.containsTable("WorkOrderAccountMapping") &&  woDO.getFirstValue("WorkOrderAccountMapping","ACCOUNTID")!=null
    				|| ServiceDeskUtil.isSCPLicense()) {
    			addEntryForJSONObject("change_account", "post", requestLinks);
    		}
    		//Enable print jobsheet when the request is in a non pending state, or when any status is allowed
    		Long reqStatusId = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
    		if (!HdServiceDeskUtil.getInstance().getIsPending(reqStatusId) || 
    				ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("jobsheet","allow_anystatus")) {
    			addEntryForJSONObject("print_jobsheet", "post", requestLinks);
    		}
    	}
        return requestLinks;
    }
}
