/*
 * Holds one bill rule mapping's ids, name and rates, set once in the constructor and only read
 * through getters.
 */
package com.adventnet.mspdesk.util;

/**
 * One bill rule as mapped to a service plan or contract (a SPBillRuleMapping row), with the rates
 * it charges. The plan's or contract's own rates, used when no rule matches, have a null SPBRID.
 */
public class SPBillRuleDetails {

	private Long spBrId;
	private Long billRuleId;
	private String billRuleName;
	/**
	 * Held by reference: getCostDetails returns this same CostDetails object, so changes to it
	 * show wherever this instance is used.
	 */
	private CostDetails costDetails;

	public SPBillRuleDetails(Long spBrId, Long billRuleId, String billRuleName, CostDetails costDetails) {
		this.spBrId = spBrId;
		this.billRuleId = billRuleId;
		this.billRuleName = billRuleName;
		this.costDetails = costDetails;
	}

	public Long getSpBrId() {
		return spBrId;
	}

	public Long getBillRuleId() {
		return billRuleId;
	}

	public String getBillRuleName() {
		return billRuleName;
	}

	public CostDetails getCostDetails() {
		return costDetails;
	}
}
