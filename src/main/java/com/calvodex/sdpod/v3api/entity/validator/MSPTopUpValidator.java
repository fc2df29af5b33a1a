/*
 * Checks the service plans attached to a top-up against its units before the default field
 * validation runs. Plans that are fixed charge, in billing mode 1, or that charge per hour or per
 * incident while the matching unit count is zero are rejected when the plans were user-given, and
 * otherwise removed.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPTopUpBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPTopUpValidator extends DefaultEntityValidator {

	private static final Logger LOGGER = Logger.getLogger(MSPTopUpValidator.class.getName());

	public MSPTopUpValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		MSPTopUpBean mspBean = (MSPTopUpBean) currentBean;
		Long requestUnits =  (Long)mspBean.getRequestUnits();
		Long hourUnits = (Long) mspBean.getHourUnits();
		// When associated_service_plans was not sent by the user, invalid plans are pruned instead
		// of raising an error.
		Boolean skipValidation = !currentBean.isUserGivenField("associated_service_plans");
		JSONArray associatedserviceplans = (JSONArray)mspBean.getAssociatedServiceplan();
		
		for(int i = 0; i < associatedserviceplans.length(); i++)
		{
			Boolean removeSP = false;
			long spId = associatedserviceplans.getJSONObject(i).getLong("id");
			
			JSONObject serviceplanJson = SDPAPIUtil.getEntityBeanObject("serviceplan", spId);
			String planType = serviceplanJson.getString("plan_type");
			long billMode = serviceplanJson.getJSONObject("billingmode").getLong("id");
			
			// Both conditions only set removeSP, so a plan that fails both checks is removed once.
			if("Fixed Charge".equals(planType) || billMode == 1) {
				removeSP = true;
				if (!skipValidation) {
					throw new SDPAPIException("sdp.msp.billing.topup.serviceplan.billmode.error", 4001);
				}	
			}
			
			if (("Charge Per Hour".equals(planType) && hourUnits == 0) || ("Charge Per Incident".equals(planType) && requestUnits == 0L)) {
				removeSP = true;
				if (!skipValidation) {
					throw new SDPAPIException("sdp.msp.billing.topup.serviceplan.error", 4001);
				}	
			}
			
			// Removing shifts later plans down, so i is stepped back to revisit the same index;
			// e.g. removing index 0 of [A, B, C] makes B the next plan checked at index 0.
			if (removeSP) {
				associatedserviceplans.remove(i);
				i--;
			}
		}
		if (skipValidation) {
			mspBean.setAssociatedServiceplan(associatedserviceplans);
		}
		return super.doFieldValidation(diff, apiRequest, currentBean);
	}
}
