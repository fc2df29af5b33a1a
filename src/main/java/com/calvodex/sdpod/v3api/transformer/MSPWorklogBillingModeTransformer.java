/*
 * Marks a billing mode record as "prominent" when its id matches any per-help-desk default billing
 * mode or the global default billing mode. Other records keep whatever the base transformer
 * produced.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;
import java.util.Map;

public class MSPWorklogBillingModeTransformer extends EntityTransformer {
	public MSPWorklogBillingModeTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo,
			NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		HashMap<String, Long>  billingModeVsHelpDesk = MSPBillingUtil.getInstance().getDefaultBillingModes();
		// getLong throws if the record has no numeric id.
		if ((billingModeVsHelpDesk.containsValue(entityJson.getLong("id"))) || MSPBillingUtil.getInstance().getDefaultBillingMode().equals(entityJson.getLong("id"))) {
			entityJson.put("prominent", Boolean.TRUE);
		}
	}
}
