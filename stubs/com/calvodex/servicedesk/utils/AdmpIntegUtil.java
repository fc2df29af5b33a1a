// Stand-in for the service-desk platform's AdmpIntegUtil: the link to the AD manager (ADMP). That server can't run
// here: its actions are allowed only as listed for the domain.
package com.calvodex.servicedesk.utils;

import org.json.JSONArray;

public class AdmpIntegUtil {
    public boolean isActionAllowedForUser(JSONArray allowedActions, String action) {
        for (int i = 0; i < allowedActions.length(); i++) {
            if (action != null && action.equals(allowedActions.optString(i))) {
                return true;
            }
        }
        return false;
    }
}
