// Stand-in for the service-desk platform's NotificationUtilInterface: the type of the help desk's notification utility.
package com.adventnet.servicedesk.util;

public class NotificationUtilInterface {
}
