// Stand-in for the service-desk platform's MobilePushNotification.
package com.calvodex.servicedesk.notification.plugin;

import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

public class MobilePushNotification {
    private static MobilePushNotification instance = new MobilePushNotification();

    public static MobilePushNotification getInstance() {
        return instance;
    }

    // TODO-H MSPAPINotificationExecutor.java:87 stmt
    public void setNotificationsRead(Long[] longs, Long id, SDPAPIForm sDPAPIForm) {
    }

    // TODO-H MSPAPINotificationExecutor.java:167 bool; MSPAPINotificationExecutor.java:88 stmt
    public boolean resetNotificationCount(Long id, SDPAPIForm sDPAPIForm) {
        return false;
    }

    // TODO-H MSPAPINotificationExecutor.java:160 arg
    public Object getNotificationCount(Long id) {
        return null;
    }
}
