// Stand-in for the service-desk platform's DefaultEntityMigrationHandler: the base of the handlers that move an entity
// from an on-premise service desk to this one. The on-premise server can't be reached here: its metadata answers
// are empty, and data passes through unchanged.
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import org.json.JSONObject;

import java.util.HashMap;

public class DefaultEntityMigrationHandler {
    protected EntityDetailsForm entityDetails = new EntityDetailsForm();
    protected String entityName;
    protected String entityTableName;
    protected String entityColumnName;
    protected HashMap udfFieldsMap = new HashMap();

    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        return entityData;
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
