// Stand-in for the service-desk platform's AdminSettingsUtil: the entries of the admin settings page.
package com.calvodex.servicedesk.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import javax.servlet.http.HttpServletRequest;

public class AdminSettingsUtil {
    public JSONObject getAdminHomePageDetails(HttpServletRequest request) throws Exception {
        return new JSONObject().put("admin_settings", new JSONArray());
    }

    public String constructConfig(String displayName, String url, String id) throws Exception {
        return id;
    }
}
