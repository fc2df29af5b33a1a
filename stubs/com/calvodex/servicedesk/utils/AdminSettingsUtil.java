// Stand-in for the service-desk platform's AdminSettingsUtil.
package com.calvodex.servicedesk.utils;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class AdminSettingsUtil {
    public JSONObject getAdminHomePageDetails(HttpServletRequest request) throws Exception {
        return null;
    }

    // TODO-H MSPAdminSettingsUtil.java:100 arg; MSPAdminSettingsUtil.java:101 arg; MSPAdminSettingsUtil.java:102 arg; MSPAdminSettingsUtil.java:103 arg; MSPAdminSettingsUtil.java:107 arg; MSPAdminSettingsUtil.java:113 arg; MSPAdminSettingsUtil.java:115 arg; MSPAdminSettingsUtil.java:118 arg; MSPAdminSettingsUtil
    public Object constructConfig(String name, String name1, String name2) {
        return null;
    }
}
