// Stand-in for the service-desk platform's NotificationUtilInterface: the help desk's notification helper type.
package com.adventnet.servicedesk.util;

public class NotificationUtilInterface {
}
