// Stand-in for the service-desk platform's CMDBUtil.
package com.adventnet.servicedesk.cmdb.util;

public class CMDBUtil {
}
