/*
 * Validates a service plan's billing fields before the base field validation. The plan type and
 * bill mode decide which of top-up plans, block_request, differential pricing, roll-over units,
 * base allowance and deduct_only_operhours are allowed. A disallowed value fails with 4001, while
 * some fields are set or removed to match the plan. Bill rules and hour fields are checked by the
 * billing util with the values settled here.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.TopUpPlanDetails;
import com.adventnet.mspdesk.util.TopUpPlanUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPServiceplanBean;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPServiceplanValidator extends DefaultEntityValidator {
	
	private static final Logger LOGGER = Logger.getLogger(MSPServiceplanValidator.class.getName());

	public MSPServiceplanValidator(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest,
			EntityBeanObject currentBean) throws Exception {
		
		MSPServiceplanBean mspBean=(MSPServiceplanBean )currentBean;
		String planType=mspBean.getPlanType();
		Long billmode=mspBean.getBillMode();
		JSONArray associatedTopUp=mspBean.getAssociatedTopUpplan();
		// Top-up plans are rejected for bill mode 1 or for fixed-charge plans. Otherwise every
		// top-up must carry hour units for a per-hour plan and request units for a per-incident
		// plan.
		if(associatedTopUp!=null && !associatedTopUp.isEmpty())
		{
			if(billmode==1 || ("Fixed Charge".equals(planType))) {
				throw new SDPAPIException("sdp.msp.billing.topup.serviceplan.billmode.error", 4001);
			}
			associatedTopUp=mspBean.getAssociatedTopUpplan();
			for (Object obj : associatedTopUp) {
				JSONObject jsn=(JSONObject) obj;
				long id=jsn.getLong("id");
				TopUpPlanDetails tupDet = TopUpPlanUtil.getInstance().getTopUpPlanDetails(id);
				 Long requestUnits = tupDet.getReqUnits(); 
				 Long hourUnits =tupDet.getHrUnits();
				  if(("Charge Per Hour".equals(planType) && hourUnits==0) || ("Charge Per Incident".equals(planType) && requestUnits==0)) {
					  throw new SDPAPIException("sdp.msp.billing.topup.serviceplan.error", 4001);
				  }
			}
		}
		
		// Bill mode 2 never accepts a user-given block_request and always ends up blocked, and a
		// bill mode 1 fixed-charge plan may not be blocked. The block value settled here feeds the
		// differential pricing check and both billing util checks below.
		if (((billmode==2) && mspBean.isUserGivenField("block_request")) || ((billmode==1 && "Fixed Charge".equals(planType)) && mspBean.getBlockRequest())) {
			throw new SDPAPIException(4001, "block_request");
		}else if(billmode==2) {
			mspBean.setBlockRequest(true);
		}
			
		// Differential pricing is allowed only for unblocked charge-per-hour plans with bill mode 1.
		if(!("Charge Per Hour".equals(planType) && billmode==1 && !mspBean.getBlockRequest()) && mspBean.getdiffPrice())
		{
			throw new SDPAPIException(4001, "differential_pricing");
		}
		
		MSPBillingUtil.getInstance().validateSPToBillRule(mspBean.getAssociatedBillRules(),billmode,mspBean.getBlockRequest(),planType,mspBean.getdiffPrice());
		
		MSPBillingUtil.getInstance().validateHourFields(true, planType, billmode, mspBean.getBlockRequest(), mspBean.getdiffPrice(), mspBean);
		
		// Fixed-charge plans may not roll over units or take a user-given base allowance; the bean
		// sets the allowance instead.
		if("Fixed Charge".equals(planType))
		{
			if(mspBean.getRollOverUnits())
			{
				throw new SDPAPIException(4001, "roll_over_units");
			}
			else if(mspBean.isUserGivenField("base_allowance")){
				throw new SDPAPIException("sdp.msp.billing.fixed.serviceplan.unlimited.units.error", 4001);
			}
			mspBean.setBaseAllowanceForFixedPlan();
		}
		//deduct_only_operhours 
			if(!("Charge Per Hour".equals(mspBean.getPlanType()) && mspBean.getBillMode()==1 && !mspBean.getBlockRequest() && mspBean.getdiffPrice()))
			{
				if(mspBean.isUserGivenField("deduct_only_operhours"))
				{
					throw new SDPAPIException(4001, "deduct_only_operhours");
				}
				mspBean.remove("deduct_only_operhours");
			}
	
		
				return super.doFieldValidation(diff, apiRequest, currentBean);
	}
}
