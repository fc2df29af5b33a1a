// Stand-in for the service-desk platform's RequestTemplateAPIHandler: request templates (table RequestTemplate_List).
package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

public class RequestTemplateAPIHandler {
    protected void removeFieldsForRequester(JSONObject reqTempJSON) {
    }

    public JSONObject getTemplateDetails(RequestTemplateForm reqTempForm, DataObject tempDO, Long tempId) {
        return new JSONObject();
    }

    /** The allowed values of the template form's fields: none of the platform's own here. */
    public JSONObject get_AllowedValues_MetaInfo(RequestTemplateForm reqTempForm, boolean isService, Object templateID, Long serviceId, String userType, String mode) throws Exception {
        return new JSONObject().put("allowed_values", new JSONObject());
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

    public boolean checkMandatoryFields(ServiceTemplateForm form, ArrayList mandatoryFields, JSONObject input, String section) {
        for (Object field : mandatoryFields) {
            if (!input.has(String.valueOf(field)) || input.isNull(String.valueOf(field))) {
                return false;
            }
        }
        return true;
    }

    public JSONObject getTemplateAPI(RequestTemplateForm form, Long templateId, Long userId, String operation) {
        JSONObject template = new JSONObject();
        for (Object[] r : SDQueryUtil.rows("SELECT TEMPLATEID, TEMPLATENAME, SERVICEID, SHOWTOREQUESTER FROM RequestTemplate_List WHERE TEMPLATEID = ?", templateId)) {
            template.put("id", String.valueOf(r[0])).put("name", r[1]).put("show_to_requester", r[3]);
            if (r[2] != null) {
                template.put("service_category", new JSONObject().put("id", String.valueOf(r[2])));
            }
        }
        template.put("associated_account_groups", new JSONArray());
        return new JSONObject().put("request_templates", template);
    }

    public ArrayList<String> convertJSONArraytoList(RequestTemplateForm form, JSONArray array, String key) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            Object o = array.get(i);
            list.add(o instanceof JSONObject ? ((JSONObject) o).optString(key) : String.valueOf(o));
        }
        return list;
    }
}
