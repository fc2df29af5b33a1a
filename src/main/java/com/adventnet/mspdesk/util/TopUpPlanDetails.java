/*
 * Holds a top-up plan's name and unit counts; null counts become 0 in the constructor, so the unit
 * getters never return null and callers may unbox them.
 */
package com.adventnet.mspdesk.util;

/**
 * A top-up plan (TopUpPlan row): the hour and request units it adds to a contract.
 */
public class TopUpPlanDetails {

	private String name;
	private Long hrUnits;
	private Long reqUnits;

	public TopUpPlanDetails(String name, Long hrUnits, Long reqUnits) {
		this.name = name;
		this.hrUnits = hrUnits == null ? 0L : hrUnits;
		this.reqUnits = reqUnits == null ? 0L : reqUnits;
	}

	public String getName() {
		return name;
	}

	public Long getHrUnits() {
		return hrUnits;
	}

	public Long getReqUnits() {
		return reqUnits;
	}
}
