// Stand-in for the service-desk platform's SolutionImportAgent.
package com.calvodex.servicedesk.imports;

import com.calvodex.sdpod.v3api.EntityOperation;
import java.util.Properties;
import org.json.JSONObject;

import org.json.JSONArray;

public class SolutionImportAgent {
    // TODO-H MSPSolutionImportAgent.java:46 decl
    public JSONArray constructJsonArrayForMultiselectValues(String name, boolean flag) {
        return null;
    }

    public SolutionImportAgent(String arg0) {
    }

    public SolutionImportAgent() {
    }

    public JSONObject preProcessDataBeforeImport(String entityName, JSONObject inputData, EntityOperation operation, Long entityID, Properties entityDefaultValueMappings) throws Exception {
        return inputData;
    }
}
