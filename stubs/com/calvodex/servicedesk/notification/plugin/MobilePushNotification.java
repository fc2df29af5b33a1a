// Stand-in for the service-desk platform's MobilePushNotification.
package com.calvodex.servicedesk.notification.plugin;

public class MobilePushNotification {
}
