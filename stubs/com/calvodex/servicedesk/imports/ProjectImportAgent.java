// Stand-in for the service-desk platform's ProjectImportAgent.
package com.calvodex.servicedesk.imports;

import com.calvodex.sdpod.v3api.entity.Entity;
import java.util.Properties;
import java.util.Vector;
import org.json.JSONObject;

public class ProjectImportAgent {
    public ProjectImportAgent(String arg0) {
    }

    public ProjectImportAgent() {
    }

    public JSONObject getInputData(String parentEntityName, Long parentEntityId, Entity entity, Properties mappings, Vector headers, Vector rowData, String reqPath) throws Exception {
        return new JSONObject();
    }
}
