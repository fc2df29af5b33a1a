// Stand-in for the service-desk platform's RequestTemplateAPIHandler: request templates (table RequestTemplate_List).
package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

public class RequestTemplateAPIHandler {
    protected void removeFieldsForRequester(JSONObject reqTempJSON) {
    }

    /** The template as the user sees it: a requester's without the fields removeFieldsForRequester takes away. */
    public JSONObject templateForUser(JSONObject template, Long userId) {
        if (userId != null && !com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
            removeFieldsForRequester(template);
        }
        return template;
    }

    /** The template's own fields: id, name, show_to_requester and its service category. */
    public JSONObject getTemplateDetails(RequestTemplateForm reqTempForm, DataObject tempDO, Long tempId) {
        JSONObject template = new JSONObject();
        for (Object[] r : SDQueryUtil.rows("SELECT TEMPLATEID, TEMPLATENAME, SERVICEID, SHOWTOREQUESTER FROM RequestTemplate_List WHERE TEMPLATEID = ?", tempId)) {
            template.put("id", String.valueOf(r[0])).put("name", r[1]).put("show_to_requester", r[3]);
            if (r[2] != null) {
                template.put("service_category", new JSONObject().put("id", String.valueOf(r[2])));
            }
        }
        return template;
    }

    /** The allowed values of the template form's fields: none of the platform's own here. */
    public JSONObject get_AllowedValues_MetaInfo(RequestTemplateForm reqTempForm, boolean isService, Object templateID, Long serviceId, String userType, String mode) throws Exception {
        return new JSONObject().put("allowed_values", new JSONObject());
    }

    /** Whether a field may not be on the template's form: as the form itself decided. */
    public Boolean fieldNotAllowedCheck(String fieldName, boolean fieldNotAllowed) throws Exception {
        return fieldNotAllowed;
    }

    /** The approval settings of the template: none without accounts. */
    public JSONObject getApprovalConfigurations(ServiceTemplateForm servTempForm, Long entityId, JSONObject inputJson) throws Exception {
        return new JSONObject().put("request_templates", new JSONObject());
    }

    public void updateApprovalConfigurations(ServiceTemplateForm servTempForm, Long templateId, JSONObject inputJson) throws Exception {
    }

    public void deleteApprovalConfigurations(ServiceTemplateForm servTempForm, Long templateId, JSONObject inputJson) throws Exception {
    }

    /** The accounts with and without an approval configuration of the template: none without accounts. */
    public JSONObject gerApprovalConfiguredAccs(Long templateId) throws Exception {
        return new JSONObject().put("request_templates", new JSONObject());
    }

    /**
     * Adds copyCount copies of the template through the V3 API ("Copy of" its name), with the accounts (none when
     * select_allaccounts) and account groups of the request in the thread-local resources ("17"), and gives each the
     * template's user groups (saveUserGroups).
     */
    public JSONObject copyTemplate(RequestTemplateForm reqTempForm, String realPath, Long serviceId, Long templateId, int copyCount, boolean copy_as_inactive, Long userId) throws Exception {
        JSONObject template = getTemplateAPI(reqTempForm, templateId, userId, "copyTemplate").getJSONObject("request_templates");
        SDRequestWrapper request = (SDRequestWrapper) MSPThreadLocal.get().get("17");
        JSONArray copies = new JSONArray();
        for (int i = 1; i <= Math.max(copyCount, 1); i++) {
            JSONObject copy = new JSONObject().put("name", "Copy of " + template.optString("name") + (i > 1 ? " (" + i + ")" : ""))
                    .put("show_to_requester", template.opt("show_to_requester"))
                    .put("serviceid", serviceId != null ? serviceId : template.has("service_category") ? template.getJSONObject("service_category").get("id") : null);
            boolean allAccounts = request != null && "true".equals(request.getParameter("select_allaccounts"));
            for (String key : new String[]{"associated_accounts", "associated_account_groups"}) {
                String ids = request == null || (allAccounts && key.equals("associated_accounts")) ? null : request.getParameter(key);
                JSONArray refs = new JSONArray();
                for (Object id : ids == null ? new JSONArray() : new JSONArray(ids)) {
                    refs.put(new JSONObject().put("id", id.toString()));
                }
                copy.put(key, refs);
            }
            APIRequest added = SDPAPIUtil.invokeAddAPI("request_template", null, new JSONObject().put("request_template", copy), userId, true, true, true, false, null, false, false);
            if (!SDPAPIUtil.isAPICallSuccessfull(added)) {
                throw new SDPAPIException(added.er.getResultJSON(EntityOperation.ADD).getJSONObject("response_status").toString(), 4000);
            }
            Long copyId = Long.valueOf(((JSONObject) added.er.getData()).get("id").toString());
            if (reqTempForm != null) {
                reqTempForm.setShowToRequester(Boolean.TRUE.equals(template.opt("show_to_requester")));
                reqTempForm.setSelectedUserGroupsId(template.optJSONArray("user_groups"));
            }
            saveUserGroups(reqTempForm, DataAccess.get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), copyId, QueryConstants.EQUAL)));
            copies.put(SDPAPIUtil.getEntityBeanObject("request_template", copyId));
        }
        return new JSONObject().put("request_templates", copies);
    }

    public HashMap<Integer, String> getApprovalLevelDisplayName(Long templateId, DataObject templateConfiguredApprsDO) throws Exception {
        return new HashMap();
    }

    /** Keeps the form's user groups as the template's, through UserGroupUtil.handleUserGroups. */
    public void saveUserGroups(RequestTemplateForm reqTempForm, DataObject tempDO) throws Exception {
        JSONArray groups = reqTempForm == null ? null : reqTempForm.getSelectedUserGroupsId();
        com.calvodex.servicedesk.utils.UserGroupUtil.getInstance().handleUserGroups(tempDO, convertJSONArraytoList(reqTempForm, groups, "id").toArray(new String[0]), "add", "RequestTemplate");
    }

    public boolean checkMandatoryFields(ServiceTemplateForm form, ArrayList mandatoryFields, JSONObject input, String section) {
        for (Object field : mandatoryFields) {
            if (!input.has(String.valueOf(field)) || input.isNull(String.valueOf(field))) {
                return false;
            }
        }
        return true;
    }

    /** The template as the API gives it (getTemplateDetails), under "request_templates". */
    public JSONObject getTemplateAPI(RequestTemplateForm form, Long templateId, Long userId, String operation) {
        JSONObject template = getTemplateDetails(form, null, templateId);
        if (!template.has("associated_account_groups")) {
            template.put("associated_account_groups", new JSONArray());
        }
        template.put("user_groups", new JSONArray(SDQueryUtil.column("SELECT USERGROUPID FROM RequestTemplateUGMapping WHERE TEMPLATEID = ?", templateId)));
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
