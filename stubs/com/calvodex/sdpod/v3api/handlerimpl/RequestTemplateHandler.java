// Stand-in for the service-desk platform's RequestTemplateHandler: the templates listed are those of RequestTemplateQueryUtil's query, a template read alone carries RequestTemplateAPIHandler's details, its meta info the allowed values of its form, and its settings operations (approvals, copy) go to RequestTemplateAPIHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.utils.V3Overrides;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateAPIHandler;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateForm;
import com.calvodex.servicedesk.template.request_templates.ServiceTemplateForm;
import com.calvodex.servicedesk.utils.RequestTemplateQueryUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestTemplateHandler extends DefaultEntityHandler {
    public RequestTemplateHandler(Entity entity) {
        super(entity);
    }

    private static RequestTemplateAPIHandler templateAPIHandler() throws Exception {
        return (RequestTemplateAPIHandler) V3Overrides.newInstance(RequestTemplateAPIHandler.class);
    }

    /** The list keeps to the templates of the template query (RequestTemplateQueryUtil.getAllTemplatesDOSQL) that the calling user may use (getUserCriteriaForTemplates). */
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        super.applyScopingRulesForSelectQuery(query, apiRequest);
        RequestTemplateQueryUtil util = (RequestTemplateQueryUtil) V3Overrides.newInstance(RequestTemplateQueryUtil.class);
        SelectQuery templates = util.getAllTemplatesDOSQL(false);
        if (templates.getCriteria() != null) {
            query.setCriteria(and(query.getCriteria(), templates.getCriteria()));
        }
        if (apiRequest.userId != null) {
            query.setCriteria(and(query.getCriteria(), util.getUserCriteriaForTemplates(apiRequest.userId)));
        }
    }

    /** A template read alone: its row with the template details (getTemplateDetails), less those a requester does not see (removeFieldsForRequester). */
    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
        if (apiRequest != null && apiRequest.operation == EntityOperation.GET && apiRequest.entityId != null && apiRequest.convenienceOperationName == null && bean.getId() != null) {
            JSONObject details = templateAPIHandler().getTemplateDetails(null, dobj, bean.getId());
            for (String key : details.keySet()) {
                bean.put(key, details.get(key));
            }
            templateAPIHandler().templateForUser(bean, apiRequest.userId);
        }
        return bean;
    }

    /** The meta info of a template: with the allowed values of its form (get_AllowedValues_MetaInfo) for the fields its form may hold (fieldNotAllowedCheck). */
    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject meta = super.getMetaInfoFor(apiRequest);
        if (apiRequest.entityId != null) {
            RequestTemplateAPIHandler handler = templateAPIHandler();
            JSONObject allowed = handler.get_AllowedValues_MetaInfo(null, false, apiRequest.entityId, null, "technician", "edit").optJSONObject("allowed_values");
            for (String field : new ArrayList<>(allowed.keySet())) {
                if (handler.fieldNotAllowedCheck(field, false)) {
                    allowed.remove(field);
                }
            }
            meta.put("allowed_values", allowed);
        }
        return meta;
    }

    /**
     * The template's settings screen: approval_configurations (GET reads, PUT saves, DELETE removes those of the
     * accounts in the input), approval_configured_accounts (GET) and copy (POST, input copy_count, copy_as_inactive).
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        String op = apiRequest.convenienceOperationName;
        Long id = apiRequest.entityId;
        if (id == null || !("approval_configurations".equals(op) || "approval_configured_accounts".equals(op) || "copy".equals(op))) {
            return super.handleOperation(apiRequest);
        }
        RequestTemplateAPIHandler handler = templateAPIHandler();
        JSONObject input = apiRequest.inputData.getInputJSON();
        ServiceTemplateForm form = new ServiceTemplateForm();
        form.setUserId(apiRequest.userId);
        JSONObject result = null;
        if ("copy".equals(op)) {
            result = handler.copyTemplate(new RequestTemplateForm(), null, null, id, input.optInt("copy_count", 1), input.optBoolean("copy_as_inactive"), apiRequest.userId);
            apiRequest.er.setData(result.getJSONArray("request_templates").getJSONObject(0));
        } else if ("approval_configured_accounts".equals(op)) {
            result = handler.gerApprovalConfiguredAccs(id);
        } else if (apiRequest.operation == EntityOperation.GET) {
            result = handler.getApprovalConfigurations(form, id, input);
        } else if (apiRequest.operation == EntityOperation.DELETE) {
            handler.deleteApprovalConfigurations(form, id, input);
        } else {
            handler.updateApprovalConfigurations(form, id, input);
        }
        if (result != null && result.optJSONObject("request_templates") != null) {
            apiRequest.er.setData(result.getJSONObject("request_templates"));
        }
        JSONObject response = form.getResponseObj();
        EntityMessages em = new EntityMessages();
        if (response != null) {
            // The message parameters are keys of the bundle too.
            JSONArray params = response.optJSONArray("params");
            Object[] args = new Object[params == null ? 0 : params.length()];
            for (int i = 0; i < args.length; i++) {
                args[i] = SDResourceBundle.getI18nMsg(params.getString(i));
            }
            String text = SDResourceBundle.getI18nMsg(response.getString("message"), args);
            em.addLocalizedMesasge("success".equals(response.optString("status")) ? MessageType.SUCCESS : MessageType.FAILED, text);
        }
        apiRequest.er.addMessages(em);
        return new APIResult(apiRequest.er);
    }
}
