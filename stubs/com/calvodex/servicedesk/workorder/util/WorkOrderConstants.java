// Stand-in for the service-desk platform's WorkOrderConstants: constants of requests (none are read by the MSP layer).
package com.calvodex.servicedesk.workorder.util;

public interface WorkOrderConstants {
}
