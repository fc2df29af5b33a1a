/*
 * Prefixes a user group's name with its account name when the group is reached through an
 * announcement, after the base user group transformation; other navigation paths leave the name as
 * it is.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class MSPUserGroupTransformer extends UserGroupTransformer {
	
    public MSPUserGroupTransformer(Entity entity) {
        super(entity);
    }
    

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		
		if(navInfo != null  && navInfo.getParentEntity() != null && "announcement".equalsIgnoreCase(navInfo.getParentEntity().getName())){
			 // Expects an account object with a name; e.g. account North and group Sales give
			 // "North » Sales".
			 String accountName = entityJSON.getJSONObject("account").getString("name");
	       	 String ug_name = entityJSON.optString("name");
	       	 ug_name = accountName + " \u00bb " + ug_name;
	       	 entityJSON.put("name", ug_name);       	         
		}
			
	}
}
