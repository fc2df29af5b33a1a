// Stand-in for the service-desk platform's WorkOrderForm.
package com.adventnet.servicedesk.workorder.form;

public class WorkOrderForm {
}
