// Stand-in for the service-desk platform's NotificationUtil.
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

public class NotificationUtil {
}
