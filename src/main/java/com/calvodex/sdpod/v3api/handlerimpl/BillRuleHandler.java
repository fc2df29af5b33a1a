/*
 * Adds a "copy_billrule" operation to the cached bill-rule handler and passes every other
 * operation to the parent. The copy requires the SDAdmin role, reads the new name from the input
 * JSON and checks that the name is available. Only then does it copy the rule. The outcome is
 * reported only through localized messages on a "billrule" response.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.mspdesk.util.CriteriaBasedBillingUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.logging.Level;

public class BillRuleHandler extends CachedEntityHandler {

	public BillRuleHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		// convenienceOperationName must be non-null here, since equals is called on it directly.
		if (apiRequest.convenienceOperationName.equals("copy_billrule")) {
			// Users without the SDAdmin role get error 4002 before any input is read.
			if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
	            throw new SDPAPIException(4002);
	        }
			Long billRuleId = apiRequest.entityId;
			// Expects input shaped like {"billrule":{"name":...}}; a missing object or name
			// throws.
			String name = apiRequest.inputData.getInputJSON().getJSONObject("billrule").getString("name");
			EntityMessages em = new EntityMessages();
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("billrule");
			boolean billRuleNameAvaiability=CriteriaBasedBillingUtil.getInstance().checkBillRuleNameAvailabilityToAddOrUpdate(name, billRuleId);
			// A name that is not available yields a failure message, and no copy is attempted.
			if(!billRuleNameAvaiability) {
				 em.addLocalizedMesasge(MessageType.FAILED, "sdp.msp.admin.billrule.alreadyexists");
			} else {
				try {
				 CriteriaBasedBillingUtil.getInstance().copyBillRule(billRuleId, name);
				 em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.msp.admin.billrule.copy.success");
				} catch(Exception e) {
			      LOGGER.log(Level.SEVERE, "Exception in copy Bill Rule {0} ", e);
			      em.addLocalizedMesasge(MessageType.FAILED, "sdp.msp.admin.billrule.copy.exception");
			      ServiceDeskUtil.rollback("Exception while rolling back transaction, copy Bill Rule");
				}
			}
			er.addMessages(em);
			return new APIResult(er);
		} else {
			return super.handleOperation(apiRequest);
		}
	}
}
