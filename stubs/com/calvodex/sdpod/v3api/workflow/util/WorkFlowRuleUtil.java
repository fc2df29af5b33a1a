// Stand-in for the service-desk platform's WorkFlowRuleUtil: utilities for workflow rules.
package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowRuleUtil {
    /** The event names of a rule's events (each a name or an object with "name"). */
    public static ArrayList<String> getEventNamesAsList(JSONArray events) {
        ArrayList<String> names = new ArrayList<>();
        if (events != null) {
            for (int i = 0; i < events.length(); i++) {
                Object e = events.get(i);
                names.add(e instanceof JSONObject ? ((JSONObject) e).optString("name") : e.toString());
            }
        }
        return names;
    }

    /** The users holding an organisation role for the entity: the platform's roles are not kept here, so none. */
    public List<Long> getAddressesForOrgRole(Long orgRoleId, EntityDOHolder entityDOHolder, WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail, WorkFlowNotificationActionDispatcher.NotificationAddressType addressType, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        return new ArrayList<>();
    }
}
