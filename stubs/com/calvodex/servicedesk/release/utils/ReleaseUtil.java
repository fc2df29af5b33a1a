// Stand-in for the service-desk platform's ReleaseUtil: releases; the base has no notification variables of its own.
package com.calvodex.servicedesk.release.utils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.ResourceBundle;

public class ReleaseUtil {
    public void validateUserForUserType(String userType, JSONObject user, String roleName, JSONObject releaseobj, JSONObject templateJSON) throws Exception {
    }

    public HashMap<String, String> getReleaseVariables(ResourceBundle bundle, String notificationType, boolean forSubject) {
        return new HashMap<>();
    }
}
