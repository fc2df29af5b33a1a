// Stand-in for the service-desk platform's NotificationStringParser.
package com.adventnet.servicedesk.notification.util;

import java.util.HashMap;
import org.json.JSONObject;

public class NotificationStringParser {
    private static NotificationStringParser instance = new NotificationStringParser();

    public static NotificationStringParser getInstance() {
        return instance;
    }

    // TODO-H MSPUserAPIUtil.java:661 stmt
    public void mailRequesterOnLoginInfo(JSONObject jSONObject, HashMap hashMap) {
    }
}
