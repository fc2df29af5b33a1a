// Stand-in for the service-desk platform's ResourcesUtil.
package com.adventnet.servicedesk.utils;

public class ResourcesUtil {
}
