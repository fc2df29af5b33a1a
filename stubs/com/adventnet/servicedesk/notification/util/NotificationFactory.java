// Stand-in for the service-desk platform's NotificationFactory.
package com.adventnet.servicedesk.notification.util;

public class NotificationFactory {
}
