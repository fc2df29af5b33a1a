// Stand-in for the service-desk platform's NotificationV3APIUtil.
package com.calvodex.sdpod.v3api.notification;

public class NotificationV3APIUtil {
}
