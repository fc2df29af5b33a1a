// Stand-in for the service-desk platform's WorkOrderUtil.
package com.adventnet.servicedesk.utils;

public class WorkOrderUtil {
}
