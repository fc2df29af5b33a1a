// Stand-in for the service-desk platform's configurations handler: GET /api/v3/configurations answers the request settings (ConfigurationsUtil).
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpapi.v3.util.admin.ConfigurationsUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigurationsHandler extends DefaultEntityHandler {
    public ConfigurationsHandler(Entity entity) {
        super(entity);
    }

    @Override
    public APIResult processRequest(APIRequest apiRequest) throws Exception {
        if (apiRequest.operation != EntityOperation.GET || apiRequest.convenienceOperationName != null) {
            throw new SDPAPIException("Invalid operation", 4007, entity.getName());
        }
        JSONObject listInfo = apiRequest.inputData.getListInfoJSON();
        JSONArray fields = listInfo == null ? null : listInfo.optJSONArray("fields_required");
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
        er.setData(new JSONObject().put("request", ConfigurationsUtil.getInstance().getRequestConfigJson(fields == null ? new JSONArray() : fields)));
        apiRequest.er = er;
        return new APIResult(er);
    }
}
