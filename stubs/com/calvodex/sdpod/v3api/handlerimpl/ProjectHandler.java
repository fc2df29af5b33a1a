// Stand-in for the service-desk platform's ProjectHandler: a new project is mapped to the account of its site (ProjectAccMapping), the rest is DefaultEntityHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectHandler extends DefaultEntityHandler {
    public ProjectHandler(Entity entity) {
        super(entity);
    }

    /** The project's account is the account of its site, kept in its associated accounts. */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        JSONObject site = bean.optJSONObject("site");
        if (site != null && site.has("id") && bean.optJSONArray("associated_accounts") == null) {
            Long accountId = AccountUtil.getInstance().getAccountForSite(site.getLong("id"));
            if (accountId != null) {
                bean.put("associated_accounts", new JSONArray().put(new JSONObject().put("id", accountId)));
            }
        }
        return super.convertToDO(apiRequest);
    }
}
