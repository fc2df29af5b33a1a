package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.mspdesk.util.MSPAccountGroupUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPCategoryEntityMigrationHandler extends DefaultEntityMigrationHandler
{
  public JSONObject getTransformedEntityData(JSONObject entityData)
          throws Exception
  {
    // When associated_accounts is present and the category has account groups, it is replaced by
    // the accounts resolved from the groups in associated_account_groups.
    super.getTransformedEntityData(entityData);
    JSONObject entityJSON = (JSONObject)entityData.get(this.entityName);

    if (entityJSON.has("associated_accounts")) {
      JSONArray accountGroupArr = entityJSON.getJSONArray("associated_account_groups");
      if (!accountGroupArr.isEmpty()) {
        JSONArray acArr = MSPAccountGroupUtil.getInstance().getAccountJsonOfAccountGroup(accountGroupArr);
        entityJSON.put("associated_accounts", acArr);
      }
    }
    return entityData;
  }
}
