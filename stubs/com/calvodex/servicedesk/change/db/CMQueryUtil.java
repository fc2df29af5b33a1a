// Stand-in for the service-desk platform's CMQueryUtil.
package com.calvodex.servicedesk.change.db;

import java.util.HashMap;

import java.util.Map;

public class CMQueryUtil {
    private static CMQueryUtil instance = new CMQueryUtil();

    public static CMQueryUtil getInstance() {
        return instance;
    }

    // TODO-H MSPChangeValidator.java:201 chain CHAIN CHAIN:get
    public Map getRoleIdVsDisplayName() {
        return new HashMap();
    }
}
