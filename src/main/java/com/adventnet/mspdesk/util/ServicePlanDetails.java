/*
 * Carries a service plan's settings as one object whose values are set once in the constructor and
 * only read through getters. TopUpPlanUtil, for one, reads the plan's id to check the top-up
 * mapping and its plan type to choose between hour and request units.
 */
package com.adventnet.mspdesk.util;

/**
 * A service plan (ServicePlan row) as the billing code reads it: plan type ("Charge Per Hour",
 * "Charge Per Incident", "Fixed Charge"), billing mode (1 or 2), the flags that shape billing and
 * its rates.
 */
public class ServicePlanDetails {

	private Long servicePlanId;
	private String servicePlanName;
	private String planType;
	private String billCycle;
	/**
	 * A primitive long, so it can never be null; a missing value must become a number before
	 * construction, unlike baseAllowance.
	 */
	private long billingMode;
	private boolean blockRequest;
	private boolean diffrentialPricing;
	private boolean allowAddCharges;
	private boolean allowTimeModify;
	private boolean deductOnlyOperHours;
	/**
	 * May be null; getBaseAllowance returns it as given.
	 */
	private Long baseAllowance;
	private CostDetails costDetails;

	/**
	 * Many booleans sit side by side in the argument list, so a swapped pair still compiles;
	 * callers must follow the field order exactly.
	 */
	public ServicePlanDetails(Long servicePlanId, String servicePlanName, String planType, String billCycle, long billingMode, boolean blockRequest,
			boolean diffrentialPricing, boolean allowAddCharges, boolean allowTimeModify, boolean deductOnlyOperHours,
			Long baseAllowance, CostDetails costDetails) {
		this.servicePlanId = servicePlanId;
		this.servicePlanName = servicePlanName;
		this.planType = planType;
		this.billCycle = billCycle;
		this.billingMode = billingMode;
		this.blockRequest = blockRequest;
		this.diffrentialPricing = diffrentialPricing;
		this.allowAddCharges = allowAddCharges;
		this.allowTimeModify = allowTimeModify;
		this.deductOnlyOperHours = deductOnlyOperHours;
		this.baseAllowance = baseAllowance;
		this.costDetails = costDetails;
	}

	public Long getServicePlanId() {
		return servicePlanId;
	}

	public String getServicePlanName() {
		return servicePlanName;
	}

	public String getPlanType() {
		return planType;
	}

	public String getBillCycle() {
		return billCycle;
	}

	public long getBillingMode() {
		return billingMode;
	}

	public boolean getBlockRequest() {
		return blockRequest;
	}

	public boolean getDiffrentialPricing() {
		return diffrentialPricing;
	}

	public boolean getAllowAddCharges() {
		return allowAddCharges;
	}

	public boolean getAllowTimeModify() {
		return allowTimeModify;
	}

	public boolean getDeductOnlyOperHours() {
		return deductOnlyOperHours;
	}

	public Long getBaseAllowance() {
		return baseAllowance;
	}

	public CostDetails getCostDetails() {
		return costDetails;
	}
}
