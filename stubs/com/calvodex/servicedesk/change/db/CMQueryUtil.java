// Stand-in for the service-desk platform's CMQueryUtil: the change-management roles (table ChangeRole) by id and name.
package com.calvodex.servicedesk.change.db;

import com.adventnet.servicedesk.utils.SDQueryUtil;

import java.util.HashMap;
import java.util.Map;

public class CMQueryUtil {
    private static CMQueryUtil instance = new CMQueryUtil();

    public static CMQueryUtil getInstance() {
        return instance;
    }

    /** Role id -> display name of each change role. */
    public Map getRoleIdVsDisplayName() {
        Map roles = new HashMap();
        for (Object[] row : SDQueryUtil.rows("SELECT ROLEID, NAME FROM ChangeRole")) {
            roles.put(((Number) row[0]).longValue(), row[1]);
        }
        return roles;
    }
}
