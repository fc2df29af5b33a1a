// Stand-in for the service-desk platform's NotificationUtilInterface.
package com.adventnet.servicedesk.util;

public class NotificationUtilInterface {
}
