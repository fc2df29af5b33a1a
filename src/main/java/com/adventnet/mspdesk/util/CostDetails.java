/*
 * Immutable value object holding six rates: the constructor sets each one once, and the getters
 * only read them. CriteriaBasedBillingUtil gets one from a matched rule through getCostDetails and
 * copies every rate into its JSON result.
 */
package com.adventnet.mspdesk.util;

/**
 * Hourly and per-request rates of a service plan, of a contract that overrides its plan's cost, or
 * of one bill rule mapped to either of them (columns of ServicePlan, AccountContract or
 * SPBillRuleMapping with the same names).
 */
public class CostDetails {

	private double operationalHourCost;
	private double nonOperationalHourCost;
	private double weekendHourCost;
	private double holidayHourCost;
	private double fixedCostPerHour;
	private double fixedRequestCost;

	/**
	 * All six parameters are doubles, so swapped arguments still compile; callers must pass them
	 * in exactly this order.
	 */
	public CostDetails(double operationalHourCost, double nonOperationalHourCost, double weekendHourCost, double holidayHourCost, double fixedCostPerHour, double fixedRequestCost) {
		this.operationalHourCost = operationalHourCost;
		this.nonOperationalHourCost = nonOperationalHourCost;
		this.weekendHourCost = weekendHourCost;
		this.holidayHourCost = holidayHourCost;
		this.fixedCostPerHour = fixedCostPerHour;
		this.fixedRequestCost = fixedRequestCost;
	}

	public double getOperationalHourCost() {
		return operationalHourCost;
	}

	public double getNonOperationalHourCost() {
		return nonOperationalHourCost;
	}

	public double getWeekendHourCost() {
		return weekendHourCost;
	}

	public double getHolidayHourCost() {
		return holidayHourCost;
	}

	/**
	 * Written to the rule JSON under the key fixed_hour_cost.
	 */
	public double getFixedCostPerHour() {
		return fixedCostPerHour;
	}

	public double getFixedRequestCost() {
		return fixedRequestCost;
	}
}
