package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service plan bean over the plan's JSON. Absent keys are handled differently per getter: null for
 * top-up plans, an empty array for bill rules.
 */
public class MSPServiceplanBean extends EntityBeanObject {
	/**
	 * Get propeties for MSP bean
	 */
	
	public boolean getBlockRequest() {
		return getBoolean("block_request");
	}

	/**
	 * Set properties for MSP bean
	 */
	 	
	public void setBlockRequest(boolean blockRequest) {
		put("block_request", blockRequest);
	}

	/**
	 * To set the default allowance if the plan is fixed
	 */
	public void setBaseAllowanceForFixedPlan() {
		// Same rule as account contracts: a fixed plan stores the largest long, here as
		// base_allowance.
		put("base_allowance", Long.MAX_VALUE);
	}
	
	/**
	 * To get plan type of the service plan
	 * @return plan type of the service plan
	 */
	public String getPlanType() {
		return getString("plan_type");
	}
	
	/**
	 * To check if the service plan is differential pricing
	 * @return True or False
	 */
	public Boolean getdiffPrice() {
		return getBoolean("differential_pricing");
	}
	
	/**
	 * To check if the service plan has roll over units
	 * @return True or False
	 */
	public Boolean getRollOverUnits() {
		return getBoolean("roll_over_units");
	}
	
	/**
	 * To check if the service plan has deduction only of operational hours
	 * @return True or False
	 */
	public Boolean getdeductOnlyOperhours() {
		return getBoolean("deduct_only_operhours");
	}
	
	/**
	 * To get billing mode of the service plan
	 * @return billing mode id of the service plan
	 */
	public Long getBillMode() {
		Long billingmode = null;
		// Both absent and explicitly null billingmode give null. Otherwise the id is read from the
		// nested object.
		if(has("billingmode") && !isNull("billingmode")) {
			JSONObject statusJson = getJSONObject("billingmode");
			billingmode = statusJson.getLong("id");
		}
		return billingmode;
	}
	
	/**
	 * To get assosciated top up plans to the service plan
	 * @return TopUp plans for service plan
	 */
	public JSONArray getAssociatedTopUpplan() {
		// Returns null, not an empty array, when no top-up plans are present, so callers must
		// check for null.
		JSONArray topupPlans = null;
		if (has("associated_topup_plans")) {
			return getJSONArray("associated_topup_plans");
		}
		return topupPlans;	
	}
	
	/**
	 * To get Associated Billing rule of the plan directly
	 * @return list of billing rules 
	 */
	public JSONArray getAssociatedBillRules() {
		// A missing key gives an empty array, never null.
		JSONArray billRules = new JSONArray();
		if (has("associated_bill_rule")) {
			return getJSONArray("associated_bill_rule");
		}
		return billRules;
	}
}
