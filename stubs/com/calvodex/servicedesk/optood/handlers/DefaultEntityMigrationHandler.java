// Stand-in for the service-desk platform's DefaultEntityMigrationHandler: the base of the handlers that move an entity
// from an on-premise service desk to this one. The on-premise server can't be reached here: its metadata answers
// are empty; data passes through with its attributes renamed as the handler's attribute map says.
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class DefaultEntityMigrationHandler {
    protected EntityDetailsForm entityDetails = new EntityDetailsForm();
    protected String entityName;
    protected String entityTableName;
    protected String entityColumnName;
    protected HashMap udfFieldsMap = new HashMap();

    /** Renames, in place, the attributes of the entity's record that the handler's attribute map names. */
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        JSONObject record = entityData.optJSONObject(entityName);
        for (Map.Entry<String, String> rename : getOPtoODAtrributeMap().entrySet()) {
            if (record != null && record.has(rename.getKey())) {
                record.put(rename.getValue(), record.remove(rename.getKey()));
            }
        }
        return entityData;
    }

    /** Source attribute name to the name it takes on the cloud desk; none by default. */
    public Map<String, String> getOPtoODAtrributeMap() throws Exception {
        return new HashMap<String, String>();
    }

    public JSONObject getMetaDataJSON(String url, String entityName) {
        return new JSONObject();
    }

    public String removeInvalidCharsInUDFOptions(String option) {
        return option;
    }

    public String convertToODSDPSafeString(String value) {
        return value;
    }

    public JSONObject getODUdfFieldsJSON(String module) {
        return new JSONObject();
    }
}
