// Stand-in for the service-desk platform's MobilePushNotification: notifications of the mobile app (tables
// DynamicNotifications, UserNotifications). No push service is reached from here.
package com.calvodex.servicedesk.notification.plugin;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

public class MobilePushNotification {
    private static MobilePushNotification instance = new MobilePushNotification();

    public static MobilePushNotification getInstance() {
        return instance;
    }

    /** A notification of the type about an item of a module (e.g. a request), unread, for the user. */
    public void notifyUser(Long userId, String notifyType, String module, Long moduleId) throws Exception {
        Row notification = new Row("DynamicNotifications");
        notification.set("NOTIFY_TYPE", notifyType);
        notification.set("NOTIFY_TIME", System.currentTimeMillis());
        notification.set("MODULE", module);
        notification.set("MODULEID", moduleId);
        DataAccess.add(notification);
        Row forUser = new Row("UserNotifications");
        forUser.set("DYNAMICNOTIFICATIONID", notification.get("DYNAMICNOTIFICATIONID"));
        forUser.set("USERID", userId);
        forUser.set("ISREAD", false);
        DataAccess.add(forUser);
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
