// Stand-in for the service-desk platform's ProjectImportAgent: the base of the CSV import of projects; a row's input is
// built from the mapping, with referred entities' names turned into ids.
package com.calvodex.servicedesk.imports;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Properties;
import java.util.Vector;

public class ProjectImportAgent {
    public ProjectImportAgent(String arg0) {
    }

    public ProjectImportAgent() {
    }

    public JSONObject getInputData(String parentEntityName, Long parentEntityId, Entity entity, Properties mappings, Vector headers, Vector rowData, String reqPath) throws Exception {
        JSONObject input = ImportUtil.getInstance().getInputFromMapping(entity, mappings, headers, rowData);
        for (String fieldName : input.keySet()) {
            Field field = entity.getFieldByName(fieldName);
            if (field.getReferredEntityName() != null) {
                Object value = input.get(fieldName);
                JSONArray refs = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
                for (int i = 0; i < refs.length(); i++) {
                    refs.getJSONObject(i).put("id", APIFrameworkUtil.checkAllowedValueAndGetId(entity, field, null, refs.getJSONObject(i), null));
                }
            }
        }
        return input;
    }
}
