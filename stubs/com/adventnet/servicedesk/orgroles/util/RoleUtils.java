// Stand-in for the service-desk platform's RoleUtils.
package com.adventnet.servicedesk.orgroles.util;

public class RoleUtils {
}
