/*
 * Holds one contract's service plan and its bill-rule map exactly as given to the constructor. The
 * getters hand back those same objects, and getPlanType reads the plan's type.
 */
package com.adventnet.mspdesk.util;

import java.util.HashMap;

/**
 * The billing side of one account contract: its service plan, and the bill rules it charges by,
 * keyed by SPBRID. The key null holds the rates used when no bill rule matches.
 */
public class AccountContractDetails {

	private ServicePlanDetails servicePlanDetails;
	/**
	 * Returned as stored, so changes made through getSPBillRuleDetailsMap reach this object.
	 */
	private HashMap<Long, SPBillRuleDetails> spBillRuleDetailsMap;

	public AccountContractDetails(ServicePlanDetails servicePlanDetails, HashMap<Long, SPBillRuleDetails> spBillRuleDetailsMap) {
		this.servicePlanDetails = servicePlanDetails;
		this.spBillRuleDetailsMap = spBillRuleDetailsMap;
	}

	public String getPlanType() {
		return servicePlanDetails.getPlanType();
	}

	public ServicePlanDetails getServicePlanDetails() {
		return servicePlanDetails;
	}

	public HashMap<Long, SPBillRuleDetails> getSPBillRuleDetailsMap() {
		return spBillRuleDetailsMap;
	}
}
