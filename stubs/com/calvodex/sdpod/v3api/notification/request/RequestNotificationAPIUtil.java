// Stand-in for the service-desk platform's RequestNotificationAPIUtil.
package com.calvodex.sdpod.v3api.notification.request;

public class RequestNotificationAPIUtil {
}
