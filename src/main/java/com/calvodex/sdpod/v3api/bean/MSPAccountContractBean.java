package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;

public class MSPAccountContractBean extends EntityBeanObject {
	/**
	 * To set active status of the account contract
	 * @param isActive
	 */
	public void setIsActive(Boolean isActive) {
		put("is_active_contract", isActive);
	}
	
	/**
	 * To set closed date of the account contract
	 * @param closeDate
	 */
	public void setClosedDate(Long closeDate) {
		// Stored with a plain put, while start and expiry dates go through setDateTimeValue.
		// getClosedDate still reads it back with getDateTimeValue.
		put("closed_date", closeDate);
	}
	
	/**
	 * To set start date of the account contract
	 * @param startDate
	 */
	public void setStartDate(Long startDate) {
		setDateTimeValue("start_date", startDate);
	}
	
	/**
	 * To set expiry date of the account contract
	 * @param endDate
	 */
	public void setEndDate(Long endDate) {
		setDateTimeValue("expiry_date", endDate);
	}
	
	/**
	 * To set the default allowance if the plan is fixed
	 */
	public void setBaseAllowanceForFixedPlan() {
		// A fixed plan gets the largest possible long as its allowance instead of a counted
		// figure.
		put("allowance", Long.MAX_VALUE);
	}
	
	/**
	 * To get closed date of the account contract
	 * @return value of close date
	 */
	public Long getClosedDate() {
		return getDateTimeValue("closed_date");
	}
	
	/**
	 * To get billing date of the account contract
	 * @return value of billing date
	 */
	public Long getBillingDate() {
		// A missing billing_date gives null, not zero.
		Long billingDate = null;
		if (has("billing_date")) {
			billingDate = getLong("billing_date");
		}
		
		return billingDate;
	}
	
	/**
	 * To check if the account contract is default
	 * @return default status of the contract
	 */
	public Boolean getIsDefault() {
		// A missing is_default key counts as false, so the result is never null from absence.
		Boolean isDefault = false;
		if (has("is_default")) {
			isDefault = getBoolean("is_default");
		}
		
		return isDefault;
	}
	
	/**
	 * To check if the account contract status is active
	 * @return active status value
	 */
	public Boolean getIsActive() {
		return getBoolean("is_active_contract");
	}
	
	/**
	 * To check if the account contract can be overriden on service plan
	 * @return override on service plan of the contract
	 */
	public Boolean getOverrideSP() {
		Boolean canOverrideSP = false;
		if (has("override_sp_cost")) {
			canOverrideSP = getBoolean("override_sp_cost");
		}
		
		return canOverrideSP;
	}
	
	/**
	 * To get the account start date value
	 * @return start date value
	 */
	public Long getStartDateValue() {
		return getDateTimeValue("start_date");
	}
	
	/**
	 * To get account expiry date value
	 * @return expiry date value
	 */
	public Long getExpiryDateValue() {
		return getDateTimeValue("expiry_date");
	}
	
	/**
	 * To get account ID assossiated to the contract
	 * @return assossiated account ID
	 */
	public Long getAccountId() {
		return getReferEntityID("account");
	}
	
	/**
	 * To get service plan ID assossiated to the contract
	 * @return assossiated service plan ID
	 */
	public Long getServiceplanId() {
		return getReferEntityID("serviceplan");
	}
	
	/**
	 * Returns null when the attribute is absent. optLong yields 0 for a missing or non-numeric id,
	 * so an id of 0 is also treated as no reference and returned as null.
	 */
	private Long getReferEntityID(String attributeName) {
		EntityBeanObject beanObject = getEntityBeanObject(attributeName);
		Long returnLong = null;
		if(beanObject == null) {
			return null;
		}
		else {
			returnLong = beanObject.optLong("id");
			if(returnLong !=null && Long.valueOf(0).equals(returnLong)) {
				returnLong = null;
			}
		}
		return returnLong;
	}
	
	/**
	 * To get Associated Billing rule of the plan directly
	 * @return list of billing rules 
	 */
	public JSONArray getAssociatedBillRules() {
		// A missing key gives an empty array, never null, so callers can iterate directly.
		JSONArray billRules = new JSONArray();
		if (has("associated_bill_rule")) {
			return getJSONArray("associated_bill_rule");
		}
		return billRules;
	}
}
