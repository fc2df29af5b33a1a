// Stand-in for the service-desk platform's NotificationTransientObject.
package com.calvodex.sdpod.v3api.notification;

public class NotificationTransientObject {
}
