// Stand-in for the service-desk platform's RequestFieldUpdateActionDispatcher: a request workflow's field update action.
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIExecutor;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestFieldUpdateActionDispatcher {
    protected WorkFlowExecutionIO workFlowExecutionIO;
    protected FieldUpdateActionDetail fieldUpdateActionDetail;

    public static class FieldUpdateActionDetail {
        public boolean isOverride;
        public JSONObject actionJSON;

        public FieldUpdateActionDetail(JSONObject actionJSON) {
            this.actionJSON = actionJSON;
            this.isOverride = actionJSON != null && actionJSON.optBoolean("is_override", false);
        }
    }

    public RequestFieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
        this.workFlowExecutionIO = workFlowExecutionIO;
        this.fieldUpdateActionDetail = new FieldUpdateActionDetail(actionDetail == null ? null : actionDetail.actionJSON);
    }

    public RequestFieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String actionName, JSONObject inputJSONFromScript) throws JSONException {
        this(workFlowExecutionIO, new ActionDetail(actionName, inputJSONFromScript));
    }

    /**
     * Runs the action's field updates ("field_update_actions": [{"name", "value"}]) on the request of
     * the run: each through validateAndPreProcessJSONForField, then one internal update of the request.
     */
    public APIRequest dispatch() throws Exception {
        EntityDOHolder holder = workFlowExecutionIO.entityDOHolder;
        Entity entity = holder.getEntity();
        JSONArray updates = fieldUpdateActionDetail.actionJSON == null ? null : fieldUpdateActionDetail.actionJSON.optJSONArray("field_update_actions");
        if (updates == null || updates.isEmpty()) {
            return null;
        }
        EntityBeanObject existing = EntityBeanObject.getNewBeanObject(entity, holder.getNewEntityObject());
        EntityBeanObject finalJSON = entity.getNewBeanObject();
        for (int i = 0; i < updates.length(); i++) {
            JSONObject update = updates.getJSONObject(i);
            Field field = entity.getFieldByName(update.optString("name"));
            if (field == null) {
                continue;
            }
            EntityBeanObject updateJSON = entity.getNewBeanObject();
            updateJSON.put(field.getName(), update.opt("value") == null ? JSONObject.NULL : update.get("value"));
            EntityBeanObject result = validateAndPreProcessJSONForField(holder, entity, field, updateJSON, finalJSON, existing.clone());
            if (result != null) {
                for (String key : result.keySet()) {
                    finalJSON.put(key, result.get(key));
                }
            }
        }
        APIRequest request = new APIRequest();
        request.entity = entity;
        request.entityId = existing.getId();
        request.operation = EntityOperation.UPDATE;
        request.userId = APIContext.getLoggedInUserId();
        request.isInternalReq = true;
        request.reqPath = "/" + entity.getPath() + "/" + request.entityId;
        request.setTransientValue("workflow_run", Boolean.TRUE);
        return APIExecutor.execute(request, new JSONObject().put(entity.getName(), finalJSON), null);
    }

    /** The JSON that updates one field, as it was given. */
    protected EntityBeanObject validateAndPreProcessJSONForField(EntityDOHolder entityDOHolder, Entity entityOfUpdateField, Field field, EntityBeanObject updateJSONForField, EntityBeanObject finalEntityJSONToUpdate, EntityBeanObject existingEntityBeanObjectClone) throws Exception {
        return updateJSONForField;
    }
}
