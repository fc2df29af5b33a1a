/*
 * For support group role associations, prefixes the support group's site name with the name of the
 * account that owns the site, after the base role association transformation. Other entities, and
 * records without a support group or site, pass through unchanged.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONObject;

public class MSPRoleAssociationTransformer  extends RoleAssociationTransformer {
	public MSPRoleAssociationTransformer(Entity entity) {
        super(entity);
    }

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        if("support_group_role_association".equals(entity.getName()) && entityJSON.has("support_group")){
			JSONObject supGroupJSON = (JSONObject) entityJSON.getEntityBeanObject("support_group");
			if(supGroupJSON.has("site") && supGroupJSON.optJSONObject("site") != null){
				Long siteID = supGroupJSON.getJSONObject("site").getLong("id");
				// The site id is mapped to its account and then to the account name; e.g. site
				// Main under account North becomes "North » Main". The site object is changed in
				// place and the support_group is put back.
				Long accID = AccountUtil.getInstance().getAccountForSite(siteID);
				String accountName = AccountUtil.getInstance().getAccountName(accID);
				String siteAccName =  accountName + " \u00bb " + supGroupJSON.getJSONObject("site").getString("name");
				supGroupJSON.getJSONObject("site").put("name", siteAccName);
				entityJSON.putOpt("support_group", supGroupJSON);

			}
		}
	}
	
}
