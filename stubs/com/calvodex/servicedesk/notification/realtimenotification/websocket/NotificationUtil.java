// Stand-in for the service-desk platform's websocket NotificationUtil: live notifications to signed-in browsers. No
// browser keeps a live link here: nobody is listed as signed in.
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import java.util.ArrayList;

public class NotificationUtil {
    private static NotificationUtil instance = new NotificationUtil();

    public static NotificationUtil getInstance() {
        return instance;
    }

    public ArrayList getLoggedInTechinicans() {
        return new ArrayList();
    }
}
