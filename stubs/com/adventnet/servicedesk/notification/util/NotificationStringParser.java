// Stand-in for the service-desk platform's NotificationStringParser.
package com.adventnet.servicedesk.notification.util;

public class NotificationStringParser {
}
