// Stand-in for the service-desk platform's UserAdminUtil.
package com.adventnet.servicedesk.setup.util;

public class UserAdminUtil {
}
