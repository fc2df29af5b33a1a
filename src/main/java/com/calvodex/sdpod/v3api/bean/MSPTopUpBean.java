package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;

/**
 * Top-up plan bean. Associated service plans are held as a JSON array under
 * associated_service_plans.
 */
public class MSPTopUpBean extends EntityBeanObject {
	/**
	 * To get hour units of the top-up plan.
	 * 
	 * @return value of hour units
	 */
	public Long getHourUnits() {
		return getLong("hour_units");
	}
	
	/**
	 * To get request units of the top-up plan.
	 * 
	 * @return value of request units
	 */
	public Long getRequestUnits() {
		return getLong("request_units");
	}
	
	/**
	 * To get price of the top-up plan.
	 * 
	 * @return value of price
	 */
	public Double getPrice() {
		return getDouble("price");
	}
	
	/**
	 * To set the associated service plans to the top-up plan.
	 */
	public void setAssociatedServiceplan(JSONArray associatedServicePlans) {
		put("associated_service_plans", associatedServicePlans);
	}
	
	/**
	 * To get associated service plans of the top-up plan as a JSON Object Array
	 * 
	 * @return Array of associated service plans
	 */
	public JSONArray getAssociatedServiceplan() {
		// A missing key gives an empty array, never null.
		JSONArray servicePlans = new JSONArray();
		if (has("associated_service_plans")) {
			return getJSONArray("associated_service_plans");
		}
		return servicePlans;
	}
}
