// Stand-in for the service-desk platform's CSI model API (GET /api/v3/csi_model): the categories a form offers, with their subcategories and items (CSIUtil).
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.setup.util.CSIUtil;

import org.json.JSONObject;

public class CSIModelHandler extends DefaultEntityHandler {
    public CSIModelHandler(Entity entity) {
        super(entity);
    }

    @Override
    public APIResult processRequest(APIRequest apiRequest) throws Exception {
        if (apiRequest.operation != EntityOperation.GET || apiRequest.entityId != null || apiRequest.convenienceOperationName != null) {
            throw new SDPAPIException("Invalid operation", 4007, null);
        }
        apiRequest.er = new EntityOrRelationshipResponse(entity.getName());
        apiRequest.er.setData(new JSONObject().put("categories", CSIUtil.getInstance().getCSIModel()));
        return new APIResult(apiRequest.er);
    }
}
