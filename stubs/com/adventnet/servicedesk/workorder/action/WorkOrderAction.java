// Stand-in for the service-desk platform's WorkOrderAction.
package com.adventnet.servicedesk.workorder.action;

public class WorkOrderAction {
}
