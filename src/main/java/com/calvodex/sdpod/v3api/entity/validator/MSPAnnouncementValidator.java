/*
 * Runs the inherited announcement checks, then makes sure each account in associated_accounts is
 * reached through user_groups. The accounts of the given user groups are collected, and each other
 * account gets its super group appended as a new user_group bean. user_groups is written back only
 * when the resulting list is non-empty.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.MSPUserGroupUtil;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAnnouncementValidator extends AnnouncementValidator{

        public MSPAnnouncementValidator(Entity entity) {
            super(entity);
        }
    	@Override
    	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject inputData) throws Exception {
    		super.validateAndPreProcess(oldBean, inputData);

    		inputData.has("user_groups");
    		JSONArray userGroupsjArray = inputData.has("user_groups") ? inputData.getJSONArray("user_groups") : null;
			JSONArray mappedAccounts = inputData.has("associated_accounts") ? inputData.getJSONArray("associated_accounts") : null;
			// Without associated_accounts the input is left as super produced it.
			if(mappedAccounts != null) {
				HashSet<Long> accSet = new HashSet<Long>();
				if(userGroupsjArray == null) {
					userGroupsjArray = new JSONArray();
				} else {
					for (int i = 0; i < userGroupsjArray.length(); i++) {
						JSONObject ugJson = userGroupsjArray.getJSONObject(i);
						Long ugId = ugJson.getLong("id");
						Long accID = MSPUserGroupUtil.getInstance().getAccForUG(ugId);
						accSet.add(accID);
					}
				}
				// Add the account's super group for every account not already covered by a given user group
				for (int i=0; i<mappedAccounts.length(); i++) {
					JSONObject accJson = mappedAccounts.getJSONObject(i);
					Long accountIdL = accJson.getLong("id");
					// If the given groups map to accounts {5} and associated_accounts holds 5 and
					// 7, only account 7 gets its super group added.
					if(accSet.isEmpty() || !accSet.contains(accountIdL)) {
						try {
							Long sgrpid = MSPUserGroupUtil.getInstance().getSuperGroup(accountIdL);
							EntityBeanObject userGroup = EntityBeanObject.getNewBeanObject(Entity.getByName("user_group"));
							userGroup.setId(sgrpid);
							userGroupsjArray.put(userGroup);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
				// With no given groups and every lookup failing, the list stays empty and
				// user_groups is not added.
				if (userGroupsjArray.length() != 0) {
					inputData.put("user_groups", userGroupsjArray);
				}
			}
		}
}
