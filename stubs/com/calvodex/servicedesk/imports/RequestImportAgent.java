// Stand-in for the service-desk platform's RequestImportAgent: the base of the CSV import of requests; a row's input is
// built from the mapping, with referred entities' names turned into ids (the hooks say which stay names and what an
// unknown name does).
package com.calvodex.servicedesk.imports;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import org.json.JSONArray;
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
        JSONObject input = ImportUtil.getInstance().getInputFromMapping(entity, mappings, headers, rowData);
        for (String fieldName : new java.util.ArrayList<>(input.keySet())) {
            Field field = entity.getFieldByName(fieldName);
            if (field.getReferredEntityName() == null || skipNameToIdConversion(field)) {
                continue;
            }
            Object value = input.get(fieldName);
            JSONArray refs = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
            try {
                for (int i = 0; i < refs.length(); i++) {
                    JSONObject ref = refs.getJSONObject(i);
                    ref.put("id", APIFrameworkUtil.checkAllowedValueAndGetId(entity, field, null, ref, null));
                }
            } catch (Exception unknownName) {
                if (restrictImportIfInvalidRefEntityVal(field)) {
                    throw new IllegalArgumentException("No " + field.getReferredEntityName() + " named " + value);
                }
                if (removeInvalidRefEntityVal(field)) {
                    input.remove(fieldName);
                }
            }
        }
        return input;
    }
}
