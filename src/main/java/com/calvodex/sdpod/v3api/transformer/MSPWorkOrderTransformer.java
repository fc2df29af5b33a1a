/*
 * After the base work order transformation runs, this adjusts the MSP request JSON in three steps.
 * For external calls it strips billing details through the validation util. When the list asks for
 * "is_contract_consumed", it derives a strike-off flag from the account contract. For non-list
 * reads that carry closure_info, it fetches the request's sign-off through an internal GET and
 * nests it under closure_info. All request state is read from the current APIContext request.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.MSPWorkOrderValidationUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPWorkOrderTransformer extends WorkOrderTransformer {
	
	private static Logger logger = Logger.getLogger(MSPWorkOrderTransformer.class.getName());
	
	public MSPWorkOrderTransformer(Entity entity) {
		super(entity);
		
	}

	@Override
    public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
    	super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
    	MSPWorkOrder woBean = (MSPWorkOrder)entityJson;
    	// A request with no auth info counts as a non-list read, so it still gets the sign-off
    	// lookup.
    	boolean isGetList = (APIContext.getAPIRequest().authInfo != null && APIContext.getAPIRequest().authInfo.isGetList);
    	
    	if(!APIContext.getAPIRequest().isInternalReq) {
    		MSPWorkOrderValidationUtil.getInstance().removeBillingDetailsIfNotAllowed(woBean);
    	}
    	
    	// The strike flag is computed only when the caller's required fields include
    	// is_contract_consumed; otherwise setStrikeRequest is not called at all.
    	if(listInfo != null && listInfo.getRequiredFields() != null && listInfo.getRequiredFields().contains("is_contract_consumed")) {
    		checkStrikeOffRequest(entityJson, woBean);
    	}
    	if(!isGetList && woBean.has("closure_info")) {
    			appendSignOffDetails(woBean);
    	}
	}
	
	/**
	 * Strike-off is true in two cases. In the first, the contract is active, the
	 * StrikeUsageBlocked setting is on (it defaults to true), the service plan blocks requests and
	 * the remaining allowance is at most 0. In the second, the contract is inactive and
	 * StrikeExpired is on. Example: an active contract on a blocking plan with allowance 0 gives
	 * true, and the same contract with allowance 5 gives false. A missing or null accountcontract
	 * leaves the flag false.
	 */
	private void checkStrikeOffRequest(EntityBeanObject entityJson,MSPWorkOrder woBean) throws Exception {
		boolean strikeOff = false;
		if(entityJson.has("accountcontract") && !entityJson.isNull("accountcontract")) {
			JSONObject accountcontractjson = entityJson.getJSONObject("accountcontract");
           boolean isActiveContract = 	accountcontractjson.optBoolean("is_active_contract");
           if(isActiveContract) {
        	   Long contractID = accountcontractjson.optLong("id");
        	   if(MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("StrikeBillingRequests", "StrikeUsageBlocked",true)) {
        		   // getJSONObject throws if serviceplan is absent, so an active contract without
        		   // a service plan fails the whole transform.
        		   Long servicePlanID = accountcontractjson.getJSONObject("serviceplan").optLong("id");
        		   if(MSPBillingUtil.getInstance().getServicePlan(servicePlanID).getBlockRequest()) {
        			  if(MSPBillingUtil.getInstance().getRemainingAllowance(contractID,servicePlanID) <= 0) {
        				  strikeOff = true;
        			  }
        		   }
        	   }
           }else {
        	   if(MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("StrikeBillingRequests", "StrikeExpired",true)) {
        		   strikeOff = true;
        	   }
           }
		}
		// The flag is written in every branch, so non-strike cases carry an explicit false.
		woBean.setStrikeRequest(strikeOff);
	}
	
	 private void appendSignOffDetails(MSPWorkOrder woBean) throws Exception{
    	JSONObject closureInfoJSON = woBean.getClosureInfo();
    	// Only the first sign-off row for the work order is used. When there is none, closure_info
    	// is left as the base transformer produced it.
    	Row signOffRow = DBUtilities.getInstance().getTheFirstRow("WorkOrderSignoff",new Criteria(Column.getColumn("WorkOrderSignoff", "WORKORDERID"), woBean.getWorkOrderID(), 0));
        if(signOffRow != null) {
        	Long signOffId = (Long)signOffRow.get("SIGNOFFID");
        	
        	NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/requests/"+woBean.getWorkOrderID()+"/signoff/"+signOffId);
        	// The sign-off is loaded through the API layer as the current user, so it arrives
        	// already shaped as a request_signoff response.
        	APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request_signoff", signOffId, EntityOperation.GET, null, navInfo,
					null, null, true, true, false,ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), false,null,false);
            JSONObject completeSignOffJSON = (JSONObject)apiRequest.er.getResultJSON(EntityOperation.GET).get("request_signoff");
            closureInfoJSON.put("signoff", completeSignOffJSON);
            woBean.put("closure_info",closureInfoJSON);
        }
    }
}
