/*
 * Adds contract-specific filter behaviour on top of the default filter: it offers one fixed
 * dynamic filter entry and lets only users with a given role create public filters.
 */
package com.calvodex.servicedesk.customfilter.module;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

public class ContractModuleCustomFilter extends DefaultFilterImpl{
	
	private static ContractModuleCustomFilter contractModuleCustomFilter = null;
	
	public ContractModuleCustomFilter(Entity entity, String module){
		super(entity, module);
	}
	
	/**
	 * Builds a new object on each call holding one entry with id "0" and an i18n key as its
	 * display name.
	 */
	public JSONObject getDynamicFilters()	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("id",	"0");
		jsonObject.put("display_name",	"sdp.contract.conViewAct.sel5");
		return jsonObject;
	}
	/**
	 * Public filters can be created only by a technician
	 * who has the ViewBillingContract role.
	 * 
	 */
	protected boolean canCreatePublicFilter(Long userID) {
		boolean canCreate = false;
		try {
			String[] rolesToCheck = new String[]{"ViewBillingContract"};
			// Any exception from the role check is printed and the method returns false, so the
			// check fails closed.
			canCreate = ServiceDeskUtil.getInstance().isUserContainsRole(rolesToCheck, userID, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return canCreate;
	}
}
