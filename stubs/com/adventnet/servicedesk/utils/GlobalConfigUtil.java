// Stand-in for the service-desk platform's GlobalConfigUtil.
package com.adventnet.servicedesk.utils;

public class GlobalConfigUtil {
}
