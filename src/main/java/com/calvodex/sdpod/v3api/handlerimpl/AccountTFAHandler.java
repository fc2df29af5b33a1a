/*
 * Adjusts the audit-history JSON of the account two-factor configuration so its entries show a
 * localized label. After the parent builds the history array, "delete" entries lose their diff and
 * get the label as the entity's display name. Entries that are neither "delete" nor "edit" get the
 * label as the name of their first diff field. transformHistoryJson keeps the diff that existed
 * before the parent's transformation.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountTFAHandler extends AdminEntityHandler {

  public AccountTFAHandler(Entity entity) {
    super(entity);
  }
@Override
  protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception{
       JSONArray historyJson = super.getHistoryJSON(dob, historyTable, hisdiff, historyDiffDO, entityId, partialFields);  
       int historyJsonlen =historyJson.length();
       String accountTFA = SDPAPIUtil.getI18NString("msp.tfa.config");

            for (int i = 0; i < historyJsonlen; i++)  {
                JSONObject history= historyJson.getJSONObject(i);
                // getString throws if an entry has no "operation", so every history entry must
                // carry one.
                String operation = historyJson.getJSONObject(i).getString("operation");
                if("delete".equals(operation)){
                    history.remove("diff");
                    if (history.has("entity")) {
                        JSONObject entityObj = history.getJSONObject("entity");
                        entityObj.put("display_name", accountTFA);
                    }
                }else if (!"edit".equals(historyJson.getJSONObject(i).getString("operation"))){
                        JSONArray diff = history.getJSONArray("diff");
                        diff.getJSONObject(0).getJSONObject("field").put("name", accountTFA);
                        historyJson.getJSONObject(i).put("diff", diff);
                }
        }
       
        return historyJson;
    }
    
    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData)  throws Exception {
        // The diff is captured before the parent call and put back afterwards, so whatever the
        // parent does to "diff" is undone.
        JSONArray diff = historyJson.getJSONArray("diff");
        super.transformHistoryJson(historyJson, historyRowData);
        historyJson.put("diff",diff);
        return historyJson;
    }
    
}
