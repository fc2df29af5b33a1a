// Stand-in for the service-desk platform's ReleaseUtil: releases; the base has no notification variables of its own and puts
// no condition on a release role's users.
package com.calvodex.servicedesk.release.utils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.ResourceBundle;

public class ReleaseUtil {
    private static ReleaseUtil instance;

    /** The edition's class (v3api-overrides.properties). */
    public static synchronized ReleaseUtil getInstance() throws Exception {
        if (instance == null) {
            instance = (ReleaseUtil) com.calvodex.sdpod.v3api.utils.V3Overrides.newInstance(ReleaseUtil.class);
        }
        return instance;
    }

    public void validateUserForUserType(String userType, JSONObject user, String roleName, JSONObject releaseobj, JSONObject templateJSON) throws Exception {
    }

    public HashMap<String, String> getReleaseVariables(ResourceBundle bundle, String notificationType, boolean forSubject) {
        return new HashMap<>();
    }
}
