// Stand-in for the service-desk platform's ServiceDeskUtil.
package com.adventnet.servicedesk.utils;

public class ServiceDeskUtil {
}
