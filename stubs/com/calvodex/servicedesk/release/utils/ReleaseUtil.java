// Stand-in for the service-desk platform's ReleaseUtil.
package com.calvodex.servicedesk.release.utils;

import java.util.HashMap;
import java.util.ResourceBundle;
import org.json.JSONObject;

public class ReleaseUtil {
    public void validateUserForUserType(String userType, JSONObject user, String roleName, JSONObject releaseobj, JSONObject templateJSON) throws Exception {
    }

    public HashMap<String, String> getReleaseVariables(ResourceBundle bundle, String notificationType, boolean forSubject) {
        return new HashMap<>();
    }
}
