/*
 * Runs the parent transformation, then sets a solution's associated_accounts from the accounts of
 * its associated account groups and strips attachments. The given object is changed and returned.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.mspdesk.util.MSPAccountGroupUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPSolutionEntityMigrationHandler extends DefaultEntityMigrationHandler {

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {

        // The parent's return value is not used. The code below reads entityData again.
        super.getTransformedEntityData(entityData);

        JSONObject entityJSON = (JSONObject) entityData.get(this.entityName);

        // replace associated_accounts with the accounts of the associated account groups
        if (entityJSON.has("associated_accounts")) {
            // The code assumes associated_account_groups is present whenever associated_accounts
            // is, since getJSONArray throws otherwise. An empty group list leaves the existing
            // accounts untouched.
            JSONArray accountGroupArr = entityJSON.getJSONArray("associated_account_groups");
            if (!accountGroupArr.isEmpty()) {
                JSONArray acArr = MSPAccountGroupUtil.getInstance().getAccountJsonOfAccountGroup(accountGroupArr);
                entityJSON.put("associated_accounts", acArr);
            }
        }
        // attachments are not migrated with the entity data
        entityJSON.remove("attachments");

        return entityData;
    }
}
