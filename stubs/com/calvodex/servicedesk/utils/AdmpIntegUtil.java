// Stand-in for the service-desk platform's AdmpIntegUtil.
package com.calvodex.servicedesk.utils;

import org.json.JSONArray;

public class AdmpIntegUtil {
    // TODO-H MSPAdmpIntegUtil.java:72 bool
    public boolean isActionAllowedForUser(JSONArray jSONArray, String name) {
        return false;
    }
}
