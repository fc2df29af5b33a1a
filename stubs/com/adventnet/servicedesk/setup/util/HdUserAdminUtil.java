// Stand-in for the service-desk platform's HdUserAdminUtil.
package com.adventnet.servicedesk.setup.util;

public class HdUserAdminUtil {
}
