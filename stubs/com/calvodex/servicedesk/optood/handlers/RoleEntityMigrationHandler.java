// Stand-in for the service-desk platform's RoleEntityMigrationHandler: the migration of roles from an on-premise
// service desk; a role's data is its V3 record with its permissions (RoleToPermission).
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIExecutor;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

public class RoleEntityMigrationHandler extends DefaultEntityMigrationHandler {
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        Object roleId = parentEntityDetails.getPrimaryKeyValue();
        APIRequest get = APIExecutor.execute("/roles/" + roleId, EntityOperation.GET, null, ServiceDeskUtil.getInstance().getUserId(), true, null);
        JSONObject data = get.er.getResultJSON(EntityOperation.GET);
        data.remove("response_status");
        JSONArray permissions = new JSONArray();
        DataObject dobj = DataAccess.get("RoleToPermission", new Criteria(Column.getColumn("RoleToPermission", "ROLE_ID"), roleId, QueryConstants.EQUAL));
        if (dobj.containsTable("RoleToPermission")) {
            for (Iterator rows = dobj.getRows("RoleToPermission"); rows.hasNext();) {
                permissions.put(new JSONObject().put("name", ((Row) rows.next()).get("PERMISSION")));
            }
        }
        data.getJSONObject("role").put("permissions", permissions);
        return data;
    }
}
