// Stand-in for the service-desk platform's WorkOrderTransientObject.
package com.calvodex.servicedesk.workorder.util;

public class WorkOrderTransientObject {
}
