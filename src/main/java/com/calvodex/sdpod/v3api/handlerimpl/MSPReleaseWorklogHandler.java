/*
 * Denies authorization on the billed_through and billing_status fields of a release worklog unless
 * the user may mark worklogs billed and paid; otherwise the base check decides.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

public class MSPReleaseWorklogHandler extends ReleaseWorklogHandler {	
	
	public MSPReleaseWorklogHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception{
		// A null referring field skips the billing check entirely.
		if((info.referringField != null && ("billed_through".equals(info.referringField.getName()) || "billing_status".equals(info.referringField.getName()))) && !MSPBillingUtil.getInstance().canMarkWorklogBilledAndPaid()) {
			return false;
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
}
