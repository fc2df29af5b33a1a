/*
 * Adjusts announcement JSON for multi-account use after the base announcement transformer. Each
 * user group name gains its account name as a prefix, and user groups, associated accounts and
 * creator details are narrowed by who is asking. SDAdmin technicians, and technicians making
 * internal requests, see full lists. Other technicians see only entries tied to their own
 * accounts. Non-technicians see only the user groups they belong to and no associated accounts.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAnnouncementTransformer extends AnnouncementTransformer {
	
	public MSPAnnouncementTransformer(Entity entity) {
        super(entity);
    }
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON,  ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);		
		APIRequest request = APIContext.getAPIRequest();						
		if(entityJSON.has("user_groups")) {	
			ArrayList<Long> usergp = UserGroupUtil.getInstance().getUserGroupsForLoggedInUser();
			JSONArray ug_array =  entityJSON.getJSONArray("user_groups");
			JSONArray new_ug_Array = new JSONArray();
			int len = ug_array.length();
			for(int i=0;i<len;i++) {
				EntityBeanObject ug_json = (EntityBeanObject)ug_array.getJSONObject(i);
				JSONObject accJson = ug_json.optJSONObject("account");		
				String accountName = accJson.getString("name");
        		String ug_name = ug_json.optString("name");
        		// Each group is renamed "<account> » <group>"; e.g. account North and group Sales
        		// give "North » Sales". Every entry is expected to carry an account object with a
        		// name.
        		ug_name = accountName + " \u00bb " + ug_name;
        		ug_json.put("name", ug_name);
        		boolean modify = true;
        		// Non-technicians keep a group only if its id is among the logged-in user's
        		// groups; the request kind is not considered for them.
        		if(!ServiceDeskUtil.getInstance().isTechnician()){        	  					
					Long ugID = ug_json.optLong("id");
					if(!usergp.contains(ugID) ) {
						modify = false;						
	
					}        	  			
				}
				else if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") &&  request != null && !request.isInternalReq){
					ArrayList<Long> userAccs=AccountUtil.getInstance().getUserAccounts();
					Long accId = accJson.getLong("id");
					if(!userAccs.contains(accId)){
						modify = false;
					}
				}
	        		
        		if(modify) {
        			new_ug_Array.put(ug_json);
        		}				
			}
			entityJSON.put("user_groups",new_ug_Array);			 
		}
		
		if(entityJSON.has("associated_accounts")){
			if(ServiceDeskUtil.getInstance().isTechnician()){
				// Applies the same account filter to associated_accounts: for non-admin
				// technicians on external calls, only accounts in the user's account list remain.
				if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && request != null && !request.isInternalReq){
					JSONArray accArray = entityJSON.getJSONArray("associated_accounts");
					ArrayList<Long> userAccs=AccountUtil.getInstance().getUserAccounts();
					JSONArray modifiedAccsArr = new JSONArray();
					for(int i=0;i<accArray.length();i++){
						EntityBeanObject accObj = (EntityBeanObject)accArray.getJSONObject(i);
						Long id = accObj.getLong("id");
						if(userAccs.contains(id)){
							modifiedAccsArr.put(accObj);
						}
					}
					entityJSON.put("associated_accounts",modifiedAccsArr);
					
				}						
			}
			else{
				// Non-technicians never receive associated_accounts.
				entityJSON.remove("associated_accounts");
			}
		}

		if(entityJSON.has("created_by")) {	//No I18N
			if(ServiceDeskUtil.getInstance().isTechnician() && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {//No I18N
				//Admin user can view all created_by field json - No condition to be set
			}
			else {
				//Display only user id and name
				if(request != null && !request.isInternalReq) {
					// Outside admins, an external request reduces created_by to just its id and
					// name; with no request or an internal one it is left whole.
					JSONObject userJSON = entityJSON.optJSONObject("created_by");//No I18N
					JSONObject new_userJSON = new JSONObject();
					if(userJSON.has("id")){
						new_userJSON.put("id", userJSON.getLong("id"));
					}
					if(userJSON.has("name")){
						new_userJSON.put("name", userJSON.getString("name"));
					}								
					entityJSON.put("created_by",new_userJSON);
				}
			}
		}			
	}
}
