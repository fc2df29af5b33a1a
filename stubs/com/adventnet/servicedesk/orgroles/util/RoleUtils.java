// Stand-in for the service-desk platform's RoleUtils.
package com.adventnet.servicedesk.orgroles.util;

import java.util.ArrayList;
import org.json.JSONArray;

public class RoleUtils {
    private static RoleUtils instance = new RoleUtils();

    public static RoleUtils getInstance() {
        return instance;
    }

    // TODO-H MSPUserBeanValidator.java:176 decl; MSPUserBeanValidator.java:465 decl
    public ArrayList<String> getImpliedRolesForList(JSONArray jSONArray) {
        return null;
    }

    // TODO-H MSPUserAPIUtil.java:1679 stmt
    public void deleteUserRoles(Long[] longs) {
    }
}
