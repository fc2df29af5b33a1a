// Stand-in for the service-desk platform's WorkOrderForm: the form of a request.
package com.adventnet.servicedesk.workorder.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class WorkOrderForm extends ActionForm {

    private String workOrderID;

    private Long accountID;

    private String accountName;

    public String getWorkOrderID() {
        return workOrderID;
    }

    public void setWorkOrderID(String workOrderID) {
        this.workOrderID = workOrderID;
    }

    public Long getAccountID() {
        return accountID;
    }

    public void setAccountID(Long accountID) {
        this.accountID = accountID;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
}
