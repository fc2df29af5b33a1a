/*
 * Governs worklog billing modes. Authorization denies everything unless the Worklog
 * MarkAsBilledAndPaid global setting is on. The Job Sheet and Contract modes are shielded from
 * update and delete, and the current default mode from delete. The mark_as_default convenience
 * operation clears ISDEFAULT on the old default and sets it on the chosen mode, writing both
 * through one update call. Other operations go to the cached-entity parent.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPWorklogBillingModeHandler extends CachedEntityHandler {
	
	public MSPWorklogBillingModeHandler(Entity entity) {
		super(entity);
	}
	
	protected static final Logger LOGGER = Logger.getLogger(MSPWorklogBillingModeHandler.class.getName());

	/**
	 * Returns the Job Sheet and Contract mode ids; if a lookup throws, the error is logged and the
	 * array holds only what was added before it.
	 */
	protected JSONArray getNonEditableRecords() {
		JSONArray nonEditableBillingModes = new JSONArray();
		try {
			nonEditableBillingModes.put(MSPBillingUtil.getInstance().getworklogBillingMode("Job Sheet"));
			nonEditableBillingModes.put(MSPBillingUtil.getInstance().getworklogBillingMode("Contract"));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while setting NonEditableRecords: {0}", e);
			}
			
		return nonEditableBillingModes;
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		if(!ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Worklog", "MarkAsBilledAndPaid")){
			return false;
		}
		// A null bean skips the id checks, as with mark_as_default, which passes no bean, so only
		// the global setting and the parent's check apply there.
		if (eob != null && (apiRequest.operation.equals(EntityOperation.DELETE) || apiRequest.operation.equals(EntityOperation.UPDATE))) {
			Long entityId = (Long) eob.getId();
			if(entityId.equals(MSPBillingUtil.getInstance().getworklogBillingMode("Job Sheet")) || entityId.equals(MSPBillingUtil.getInstance().getworklogBillingMode("Contract"))){
				return false;
			}
			if (apiRequest.operation.equals(EntityOperation.DELETE) && MSPBillingUtil.getInstance().getDefaultBillingMode().equals(entityId)){
				return false;
			}
		}
	    return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String operationName = apiRequest.convenienceOperationName;
		EntityOperation operation = apiRequest.operation;
		AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(entity, operation, apiRequest.navigationInfo,
				operationName, false);
		if (apiRequest.convenienceOperationName.equals("mark_as_default")) {
			boolean isAuthorized = isAuthorized(authInfo, null, null, apiRequest);
			if (!isAuthorized) {
				// Code 4002 is raised when the authorization check fails.
				throw new SDPAPIException(4002);
			}
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("worklog_billing_mode");
			try {
				// Asking to make the current default the default again is rejected with code 4001.
				if(checkIsInActiveBillingMode(apiRequest.entityId)){
						throw new SDPAPIException("msp.worklog.billed.through.isdefault.error",4001);
				}
				else{
					DataObject oldDefaultBillModeDo = MSPBillingUtil.getInstance().getDefaultBillingModeDO();
					DataObject newDefaultBillModeDo = MSPBillingUtil.getInstance().getCurrentBillingModeDO(apiRequest.entityId);
					
					// Each DataObject gets its flag changed, and the two are merged so that a
					// single update writes both rows.
					Row billModeRow = oldDefaultBillModeDo.getRow("WorklogBillingMode");
					billModeRow.set("ISDEFAULT", false);
					oldDefaultBillModeDo.updateRow(billModeRow);
					
					billModeRow = newDefaultBillModeDo.getRow("WorklogBillingMode");
					billModeRow.set("ISDEFAULT", true);
					newDefaultBillModeDo.updateRow(billModeRow);
		            
					oldDefaultBillModeDo.merge(newDefaultBillModeDo);
					ResourcesUtil.getInstance().update(oldDefaultBillModeDo);
					
				}
					
			} catch (Exception ex) {
				// Every failure, including the 4001 error above, is logged and then rethrown to
				// the caller.
				LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
				throw ex;
			}
			// The response carries only the entity name, with no data set on it.
			return new APIResult(er);
		}
		return super.handleOperation(apiRequest);
	}
	
	/**
	 * Fetches the mode through an internal GET and returns its is_default flag. It returns false
	 * when the call does not succeed or the flag is absent, because optBoolean defaults to false.
	 */
	private boolean checkIsInActiveBillingMode(Long entityId) throws Exception{
		boolean isActive = false;
		NavigationInfo navInfo = APIFrameworkUtil
				.getNavigationInfo("/worklog_billing_modes/" + entityId);
		APIRequest apiRequest = null;
		apiRequest = SDPAPIUtil.invokeAPICall("worklog_billing_mode", entityId, EntityOperation.GET,
				null, navInfo, null, null, true, false,
				false, MDHThreadLocal.getUserId(), false,	null, true);
		JSONObject status = apiRequest.er.getResultJSON(EntityOperation.GET);
        if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
             JSONObject billModeJSON = (JSONObject) status.opt("worklog_billing_mode");
             isActive = billModeJSON.optBoolean("is_default");
         }
       return isActive;
       
	}

}
