// Stand-in for the service-desk platform's DynamicUserImpl: users created on sign-in (by SAML or AD); the base adds
// no input data. A new user is added as a requester through the V3 API, with the login it signed in with (AaaLogin).
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIExecutor;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.Map;

import org.json.JSONObject;

public class DynamicUserImpl {
    protected JSONObject getUserInputData(String userName, String userPassword, String domainName, Long samlId) throws Exception {
        return new JSONObject();
    }

    /**
     * Adds the user signing in for the first time and answers its id: the requester's fields are the input data of
     * getUserInputData, then the user attributes the sign-in gave (V3 requester field names; one that refers to another
     * entity, such as the account, names it by name), its name the login name
     * when no attribute names it.
     */
    public Long addUser(String userName, String domainName, Long samlId, Map<String, String> attributes) throws Exception {
        JSONObject input = getUserInputData(userName, null, domainName, samlId);
        if (input.has("Status")) {
            input.put("org_user_status", input.remove("Status"));
        }
        Entity requester = Entity.getByName("requester");
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            Field field = requester.getFieldByName(attribute.getKey());
            input.putOpt(attribute.getKey(), field == null || field.getReferredEntityName() == null ? attribute.getValue()
                    : new JSONObject().put("id", APIFrameworkUtil.checkAllowedValueAndGetId(requester, field, null, new JSONObject().put("name", attribute.getValue()), null)));
        }
        if (!input.has("name") && !input.has("first_name")) {
            input.put("name", userName);
        }
        APIRequest added = APIExecutor.execute(requester, null, null, null, EntityOperation.ADD,
                new JSONObject().put("requester", input), ServiceDeskUtil.getInstance().getSystemUser(), true);
        if (added.entityId == null) {
            throw new Exception("The user " + userName + " could not be added");
        }
        Row login = new Row("AaaLogin");
        login.set("USER_ID", added.entityId);
        login.set("NAME", userName);
        login.set("DOMAINNAME", domainName == null ? "-" : domainName);
        login.set("CREATEDTIME", System.currentTimeMillis());
        DataAccess.add(login);
        return added.entityId;
    }
}
