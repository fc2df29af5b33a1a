// Stand-in for the service-desk platform's department handler: a department is shown with its account, the account of its site
// (AccountSiteMapping).
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

public class DepartmentHandler extends DefaultEntityHandler {
    public DepartmentHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
        Long accountId = SDQueryUtil.longValue("SELECT ACCOUNTID FROM AccountSiteMapping WHERE SITEID = ?", dobj.getFirstValue("DepartmentDefinition", "SITEID"));
        bean.put("account", accountId == null ? JSONObject.NULL : new JSONObject().put("id", accountId.toString()));
        return bean;
    }
}
