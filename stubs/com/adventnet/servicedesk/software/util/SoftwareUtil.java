// Stand-in for the service-desk platform's SoftwareUtil.
package com.adventnet.servicedesk.software.util;

public class SoftwareUtil {
}
