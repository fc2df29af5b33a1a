// Stand-in for the service-desk platform's RequestFieldUpdateActionDispatcher: a request workflow's field update action.
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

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

    /** The JSON that updates one field, as it was given. */
    protected EntityBeanObject validateAndPreProcessJSONForField(EntityDOHolder entityDOHolder, Entity entityOfUpdateField, Field field, EntityBeanObject updateJSONForField, EntityBeanObject finalEntityJSONToUpdate, EntityBeanObject existingEntityBeanObjectClone) throws Exception {
        return updateJSONForField;
    }
}
