// Stand-in for the service-desk platform's NotificationUtil.
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import java.util.ArrayList;

public class NotificationUtil {
    private static NotificationUtil instance = new NotificationUtil();

    public static NotificationUtil getInstance() {
        return instance;
    }

    // TODO-H MSPChatUtil.java:372 decl
    public ArrayList getLoggedInTechinicans() {
        return null;
    }
}
