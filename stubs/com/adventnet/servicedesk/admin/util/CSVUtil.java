// Stand-in for the service-desk platform's CSVUtil.
package com.adventnet.servicedesk.admin.util;

public class CSVUtil {
}
