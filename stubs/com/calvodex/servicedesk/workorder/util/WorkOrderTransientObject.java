// Stand-in for the service-desk platform's WorkOrderTransientObject.
package com.calvodex.servicedesk.workorder.util;

public class WorkOrderTransientObject {
    // TODO-H MSPWorkOrderValidationUtil.java:107 bool; MSPWorkOrderValidationUtil.java:413 bool
    public boolean getIsFromMail() {
        return false;
    }

    // TODO-H MSPWorkOrderHandler.java:142 stmt; MSPWorkOrderHandler.java:143 stmt
    public void addJoinTables(String name) {
    }

    // TODO-H MSPWorkOrderHandler.java:168 decl
    public boolean getIsInternalScheduleDirectDelete() {
        return false;
    }

    // TODO-H MSPWorkOrderUpdateAPIUtil.java:133 cast
    public Object getOldWOBean() {
        return null;
    }
}
