// Stand-in for the service-desk platform's DCCommonUtil.
package com.adventnet.servicedesk.setup.util;

public class DCCommonUtil {
}
