// Stand-in for the service-desk platform's AssociateContractForm: the form associating a contract with a request.
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class AssociateContractForm extends ActionForm {

    private String contractId;

    private String convertWorklogs;

    private String markRequestAsNonBillable;

    private String nonBillable;

    public String getContractId() {
        return contractId;
    }

    public void setContractId(String contractId) {
        this.contractId = contractId;
    }

    public String getConvertWorklogs() {
        return convertWorklogs;
    }

    public void setConvertWorklogs(String convertWorklogs) {
        this.convertWorklogs = convertWorklogs;
    }

    public String getMarkRequestAsNonBillable() {
        return markRequestAsNonBillable;
    }

    public void setMarkRequestAsNonBillable(String markRequestAsNonBillable) {
        this.markRequestAsNonBillable = markRequestAsNonBillable;
    }

    public String getNonBillable() {
        return nonBillable;
    }

    public void setNonBillable(String nonBillable) {
        this.nonBillable = nonBillable;
    }
}
