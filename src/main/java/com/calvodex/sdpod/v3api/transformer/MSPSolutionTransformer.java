/*
 * Adjusts solution JSON for multi-account setups after the base solution transformer. It strips
 * super groups from user group mappings for external non-SCP requests. For one internal
 * account-manager case it appends inline image tokens to the description. It also decides whether
 * account group data appear in the response.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.kbase.util.MSPSolutionUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.util.Map;

import org.json.JSONArray;

public class MSPSolutionTransformer extends SolutionTransformer{
	
    public MSPSolutionTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON( EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Super groups are removed only outside SCP licensing, only when the request is absent or
        // external, and only if user_group_mapping holds a non-null value.
        if(!ServiceDeskUtil.isSCPLicense() && (apiRequest == null || !apiRequest.isInternalReq)) {
            if(entityJSON.has("user_group_mapping")) {
                if (!entityJSON.isNull("user_group_mapping")) {
                    MSPSolutionUtil.getInstance().removeSuperGroupsFromJson(entityJSON);
                }
            }
        }
		
		//Append inline image tokens to the description
		if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") && apiRequest!=null &&
			ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", apiRequest.userId) &&
			ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems", apiRequest.userId) &&
			apiRequest.requestPolicy.skipAuthorization && apiRequest.isInternalCall()) {
			// Reached only for internal, authorization-skipping calls by a user holding both
			// SDAccountManager and ViewProblems while the problem module is on; the description
			// must be present because getString is used.
			String content = entityJSON.getString("description");
			content = InlineImageUtil.getInstance().appendImageToken(content,"solution",apiRequest.entityId,apiRequest.userId);
			entityJSON.put("description", content);
		}

        if(!ServiceDeskUtil.isSCPLicense()){
			// Web clients get a has_account_groups flag: true only for a non-empty
			// associated_account_groups array, and false when it is missing or null.
			if(apiRequest != null && apiRequest.isFromWebClient()){
				if(entityJSON.has("associated_account_groups") && !entityJSON.isNull("associated_account_groups")){
					JSONArray accGroups = entityJSON.getJSONArray("associated_account_groups");
					entityJSON.put("has_account_groups", !accGroups.isEmpty());
				}else{
					entityJSON.put("has_account_groups", false);
				}
			}
            // The group list itself stays only for SDAdmin users; under SCP it is always removed.
            if(apiRequest == null || !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",apiRequest.userId)){
                entityJSON.remove("associated_account_groups");
            }
        }else {
			entityJSON.remove("associated_account_groups");
		}
    }

}
