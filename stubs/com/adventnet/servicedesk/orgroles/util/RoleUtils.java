// Stand-in for the service-desk platform's RoleUtils: roles of users (tables AaaRole, AaaAuthorizedRole, AaaAccount,
// AaaLogin). A role implies only itself.
package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.servicedesk.utils.SDQueryUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class RoleUtils {
    private static RoleUtils instance = new RoleUtils();

    public static RoleUtils getInstance() {
        return instance;
    }

    public ArrayList<String> getImpliedRolesForList(JSONArray roles) {
        if (roles == null) {
            return null;
        }
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < roles.length(); i++) {
            Object r = roles.get(i);
            String name = r instanceof JSONObject ? ((JSONObject) r).optString("name", null) : null;
            if (name == null && r instanceof JSONObject && ((JSONObject) r).has("id")) {
                name = SDQueryUtil.stringValue("SELECT NAME FROM AaaRole WHERE ROLE_ID = ?", ((JSONObject) r).getLong("id"));
            } else if (name == null && !(r instanceof JSONObject)) {
                name = String.valueOf(r);
            }
            if (name != null && !names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }

    public void deleteUserRoles(Long[] userIds) {
        for (Long userId : userIds) {
            SDQueryUtil.execute("DELETE FROM AaaAuthorizedRole WHERE ACCOUNT_ID IN (SELECT a.ACCOUNT_ID FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID WHERE l.USER_ID = ?)", userId);
        }
    }
}
