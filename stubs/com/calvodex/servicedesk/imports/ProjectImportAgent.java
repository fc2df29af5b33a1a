// Stand-in for the service-desk platform's ProjectImportAgent: the base of the CSV import of projects.
package com.calvodex.servicedesk.imports;

import com.calvodex.sdpod.v3api.entity.Entity;
import org.json.JSONObject;

import java.util.Properties;
import java.util.Vector;

public class ProjectImportAgent {
    public ProjectImportAgent(String arg0) {
    }

    public ProjectImportAgent() {
    }

    public JSONObject getInputData(String parentEntityName, Long parentEntityId, Entity entity, Properties mappings, Vector headers, Vector rowData, String reqPath) throws Exception {
        return new JSONObject();
    }
}
