// Stand-in for the service-desk platform's WorkOrderConstants.
package com.calvodex.servicedesk.workorder.util;

public class WorkOrderConstants {
}
