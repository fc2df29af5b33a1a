// Stand-in for the service-desk platform's request maintenance handler: scheduled requests (SWorkOrder); authorisation by RequestMaintenanceUtil, and "run" makes the request now (PMTaskUtil).
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.util.PMTaskUtil;
import com.calvodex.sdpod.v3api.utils.RequestMaintenanceUtil;
import com.calvodex.sdpod.v3api.utils.V3Overrides;

import org.json.JSONArray;

public class RequestMaintenanceHandler extends DefaultEntityHandler {
    public RequestMaintenanceHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        RequestMaintenanceUtil util = (RequestMaintenanceUtil) V3Overrides.newInstance(RequestMaintenanceUtil.class);
        return util.isAuthorized(eob, apiRequest, info) && super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    /**
     * POST /request_maintenances/{id}/run: the scheduled request's request, made now through the V3 API.
     * PUT /request_maintenances/{id}/suspend or /enable (or with ids): suspends or enables them, with input "comments".
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        String op = apiRequest.convenienceOperationName;
        if ("suspend".equals(op) || "enable".equals(op)) {
            Long[] ids = apiRequest.entityId != null ? new Long[]{apiRequest.entityId} : apiRequest.inputData.getEntityIDs();
            RequestMaintenanceUtil util = (RequestMaintenanceUtil) V3Overrides.newInstance(RequestMaintenanceUtil.class);
            for (Long id : ids == null ? new Long[0] : ids) {
                util.handleMaintenanceSuspendResume(id, "suspend".equals(op), apiRequest.inputData.getInputJSON().optString("comments", null));
            }
            return new APIResult(apiRequest.er);
        }
        if (!"run".equals(op) || apiRequest.entityId == null) {
            return super.handleOperation(apiRequest);
        }
        APIRequest add = PMTaskUtil.getInstance().executeScheduledRequest(apiRequest.entityId, apiRequest.userId);
        EntityOrRelationshipResponse er = add.er;
        return new APIResult(er);
    }
}
