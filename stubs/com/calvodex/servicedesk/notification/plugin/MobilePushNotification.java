// Stand-in for the service-desk platform's MobilePushNotification: notifications of the mobile app (table
// UserNotifications). No push service is reached from here.
package com.calvodex.servicedesk.notification.plugin;

import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

public class MobilePushNotification {
    private static MobilePushNotification instance = new MobilePushNotification();

    public static MobilePushNotification getInstance() {
        return instance;
    }

    public void setNotificationsRead(Long[] notificationIds, Long userId, SDPAPIForm form) {
        for (Long id : notificationIds) {
            SDQueryUtil.execute("UPDATE UserNotifications SET ISREAD = TRUE WHERE DYNAMICNOTIFICATIONID = ? AND USERID = ?", id, userId);
        }
    }

    public boolean resetNotificationCount(Long userId, SDPAPIForm form) {
        return SDQueryUtil.execute("UPDATE UserNotifications SET ISREAD = TRUE WHERE USERID = ?", userId) >= 0;
    }

    public Long getNotificationCount(Long userId) {
        return SDQueryUtil.longValue("SELECT COUNT(*) FROM UserNotifications WHERE USERID = ? AND (ISREAD IS NULL OR ISREAD = FALSE)", userId);
    }
}
