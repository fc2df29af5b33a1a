// Stand-in for the service-desk platform's SolutionImportAgent: the base of the CSV import of solutions; a row's
// input passes through unchanged.
package com.calvodex.servicedesk.imports;

import com.calvodex.sdpod.v3api.EntityOperation;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Properties;

public class SolutionImportAgent {
    public JSONArray constructJsonArrayForMultiselectValues(String value, boolean asName) {
        JSONArray array = new JSONArray();
        if (value != null) {
            for (String v : value.split(",")) {
                if (!v.trim().isEmpty()) {
                    array.put(asName ? new JSONObject().put("name", v.trim()) : v.trim());
                }
            }
        }
        return array;
    }

    public SolutionImportAgent(String arg0) {
    }

    public SolutionImportAgent() {
    }

    public JSONObject preProcessDataBeforeImport(String entityName, JSONObject inputData, EntityOperation operation, Long entityID, Properties entityDefaultValueMappings) throws Exception {
        return inputData;
    }
}
