// Stand-in for the service-desk platform's RequestImportAgent: the base of the CSV import of requests.
package com.calvodex.servicedesk.imports;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import org.json.JSONObject;

import java.util.Properties;
import java.util.Vector;

public class RequestImportAgent {
    public RequestImportAgent(String arg0) {
    }

    public RequestImportAgent() {
    }

    protected boolean skipNameToIdConversion(Field field) {
        return false;
    }

    protected boolean restrictImportIfInvalidRefEntityVal(Field field) {
        return false;
    }

    protected boolean removeInvalidRefEntityVal(Field field) {
        return false;
    }

    public JSONObject getInputData(String parentEntityName, Long parentEntityId, Entity entity, Properties mappings, Vector headers, Vector rowData, String reqPath) throws Exception {
        return new JSONObject();
    }
}
