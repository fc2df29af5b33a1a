// Stand-in for the service-desk platform's ReleaseDetailValidator: each user a release's roles give (roles: [{role, user}],
// ReleaseToReleaseRole) is checked by the release utility against the role's user type (ReleaseRole), the release and the
// release template it is made from; the platform's other checks add nothing here.
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseDetailValidator extends DefaultEntityValidator {
    public ReleaseDetailValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        JSONArray roles = "release".equals(apiRequest.entity.getName()) && currentBean.isUserGivenField("roles") ? currentBean.optJSONArray("roles") : null;
        JSONObject template = null;
        if (roles != null && currentBean.getEntityBeanObject("template") != null) {
            Long templateId = currentBean.getEntityBeanObject("template").getId();
            JSONArray accounts = new JSONArray();
            for (Object accountId : SDQueryUtil.column("SELECT ACCOUNTID FROM ReleaseTemplateAccMapping WHERE TEMPLATEID = ?", templateId)) {
                accounts.put(new JSONObject().put("id", accountId));
            }
            template = new JSONObject().put("id", templateId).put("associated_accounts", accounts);
        }
        for (int i = 0; roles != null && i < roles.length(); i++) {
            JSONObject role = roles.getJSONObject(i);
            Object[] type = SDQueryUtil.rows("SELECT USERTYPE, NAME FROM ReleaseRole WHERE ROLEID = ?", Long.valueOf(role.getJSONObject("role").get("id").toString())).get(0);
            ReleaseUtil.getInstance().validateUserForUserType((String) type[0], role.getJSONObject("user"), (String) type[1], currentBean, template);
        }
        return super.validate(diff, currentBean, apiRequest);
    }
}
