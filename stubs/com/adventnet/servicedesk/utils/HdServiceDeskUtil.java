// Stand-in for the service-desk platform's HdServiceDeskUtil.
package com.adventnet.servicedesk.utils;

public class HdServiceDeskUtil {
}
