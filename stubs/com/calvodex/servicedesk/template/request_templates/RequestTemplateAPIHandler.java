// Stand-in for the service-desk platform's RequestTemplateAPIHandler.
package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.persistence.DataObject;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class RequestTemplateAPIHandler {
    protected void removeFieldsForRequester(JSONObject reqTempJSON) {
    }

    public JSONObject getTemplateDetails(RequestTemplateForm reqTempForm, DataObject tempDO, Long tempId) {
        return new JSONObject();
    }

    public JSONObject get_AllowedValues_MetaInfo(RequestTemplateForm reqTempForm, boolean isService, Object templateID, Long serviceId, String userType, String mode) throws Exception {
        return new JSONObject();
    }

    public void updateApprovalConfigurations(ServiceTemplateForm servTempForm, Long templateId, JSONObject inputJson) throws Exception {
    }

    public JSONObject copyTemplate(RequestTemplateForm reqTempForm, String realPath, Long serviceId, Long templateId, int copyCount, boolean copy_as_inactive, Long userId) throws Exception {
        return new JSONObject();
    }

    public HashMap<Integer, String> getApprovalLevelDisplayName(Long templateId, DataObject templateConfiguredApprsDO) throws Exception {
        return new HashMap();
    }

    public void saveUserGroups(RequestTemplateForm reqTempForm, DataObject tempDO) throws Exception {
    }

    // TODO-H MSPRequestTemplateAPIHandler.java:300 bool
    public boolean checkMandatoryFields(ServiceTemplateForm serviceTemplateForm, ArrayList arrayList, JSONObject jSONObject, String name) {
        return false;
    }

    // TODO-H MSPRequestTemplateAPIHandler.java:382 decl
    public JSONObject getTemplateAPI(RequestTemplateForm requestTemplateForm, Long id, Long id2, String name) {
        return new JSONObject();
    }

    // TODO-H MSPRequestTemplateAPIHandler.java:466 decl
    public ArrayList<String> convertJSONArraytoList(RequestTemplateForm requestTemplateForm, JSONArray jSONArray, String name) {
        return new ArrayList();
    }
}
