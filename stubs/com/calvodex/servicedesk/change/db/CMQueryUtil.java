// Stand-in for the service-desk platform's CMQueryUtil: change-management roles are not kept in these tables, so
// the role id -> name map is empty.
package com.calvodex.servicedesk.change.db;

import java.util.HashMap;
import java.util.Map;

public class CMQueryUtil {
    private static CMQueryUtil instance = new CMQueryUtil();

    public static CMQueryUtil getInstance() {
        return instance;
    }

    public Map getRoleIdVsDisplayName() {
        return new HashMap();
    }
}
