// Stand-in for the service-desk platform's AdminSettingsUtil: the entries of the admin settings page.
package com.calvodex.servicedesk.utils;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class AdminSettingsUtil {
    public JSONObject getAdminHomePageDetails(HttpServletRequest request) throws Exception {
        return new JSONObject();
    }

    public JSONObject constructConfig(String displayName, String url, String id) {
        return new JSONObject().put("name", displayName).put("url", url).put("id", id);
    }
}
