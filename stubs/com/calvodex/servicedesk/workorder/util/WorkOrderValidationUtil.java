// Stand-in for the service-desk platform's WorkOrderValidationUtil.
package com.calvodex.servicedesk.workorder.util;

public class WorkOrderValidationUtil {
}
