// Stand-in for the service-desk platform's WorkOrderToPurchaseOrderAction.
package com.calvodex.servicedesk.workorder.action;

public class WorkOrderToPurchaseOrderAction {
}
