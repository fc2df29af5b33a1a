// Stand-in for the service-desk platform's RequestTemplateHandler: the templates listed are those of RequestTemplateQueryUtil's query, a template read alone carries RequestTemplateAPIHandler's details and its meta info the allowed values of its form.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.V3Overrides;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateAPIHandler;
import com.calvodex.servicedesk.utils.RequestTemplateQueryUtil;

import org.json.JSONObject;

public class RequestTemplateHandler extends DefaultEntityHandler {
    public RequestTemplateHandler(Entity entity) {
        super(entity);
    }

    private static RequestTemplateAPIHandler templateAPIHandler() throws Exception {
        return (RequestTemplateAPIHandler) V3Overrides.newInstance(RequestTemplateAPIHandler.class);
    }

    /** The list keeps to the templates of the template query (RequestTemplateQueryUtil.getAllTemplatesDOSQL). */
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        super.applyScopingRulesForSelectQuery(query, apiRequest);
        SelectQuery templates = ((RequestTemplateQueryUtil) V3Overrides.newInstance(RequestTemplateQueryUtil.class)).getAllTemplatesDOSQL(false);
        if (templates.getCriteria() != null) {
            query.setCriteria(and(query.getCriteria(), templates.getCriteria()));
        }
    }

    /** A template read alone: its row with the template details (getTemplateDetails). */
    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
        if (apiRequest != null && apiRequest.operation == EntityOperation.GET && apiRequest.entityId != null && apiRequest.convenienceOperationName == null && bean.getId() != null) {
            JSONObject details = templateAPIHandler().getTemplateDetails(null, dobj, bean.getId());
            for (String key : details.keySet()) {
                bean.put(key, details.get(key));
            }
        }
        return bean;
    }

    /** The meta info of a template: with the allowed values of its form (get_AllowedValues_MetaInfo). */
    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject meta = super.getMetaInfoFor(apiRequest);
        if (apiRequest.entityId != null) {
            JSONObject allowed = templateAPIHandler().get_AllowedValues_MetaInfo(null, false, apiRequest.entityId, null, "technician", "edit");
            meta.put("allowed_values", allowed.optJSONObject("allowed_values"));
        }
        return meta;
    }
}
