// Stand-in for the service-desk platform's InternalAPICallDetail: a V3 API call the code makes itself.
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIExecutor;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

public class InternalAPICallDetail {
    private final APIRequest request;

    private InternalAPICallDetail(APIRequest request) {
        this.request = request;
    }

    /** The entity the call answered with (null when it failed or answered a list). */
    public Object getOutputData() {
        return request.er == null ? null : request.er.getData();
    }

    public JSONObject getResultJSON() {
        return request.er.getResultJSON(request.operation);
    }

    public static class InternalAPICallBuilder {
        private final Entity entity;
        private final Long entityId;
        private final EntityOperation operation;
        private final EntityBeanObject bean;

        private InternalAPICallBuilder(Entity entity, Long entityId, EntityOperation operation, EntityBeanObject bean) {
            this.entity = entity;
            this.entityId = entityId;
            this.operation = operation;
            this.bean = bean;
        }

        public static InternalAPICallBuilder getBuilderForGetAPI(Entity entity, Long entityId) {
            return new InternalAPICallBuilder(entity, entityId, EntityOperation.GET, null);
        }

        public static InternalAPICallBuilder getBuilderForUpdateAPI(Entity entity, Long entityId, EntityBeanObject bean) {
            return new InternalAPICallBuilder(entity, entityId, EntityOperation.UPDATE, bean);
        }

        /** Runs the call as the current API user. */
        public InternalAPICallDetail buildAndInvoke() {
            JSONObject input = null;
            if (bean != null) {
                input = new JSONObject().put(entity.getName(), bean);
            }
            Long userId = APIContext.getLoggedInUserId();
            return new InternalAPICallDetail(APIExecutor.execute(entity, entityId, null, null, operation, input, userId, true));
        }
    }
}
