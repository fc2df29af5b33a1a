// Stand-in for the service-desk platform's ContractDefForm: the contract form.
package com.adventnet.servicedesk.contract.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class ContractDefForm extends ActionForm {

    private String contractID;

    private String contractName;

    public String getContractID() {
        return contractID;
    }

    public void setContractID(String contractID) {
        this.contractID = contractID;
    }

    public String getContractName() {
        return contractName;
    }

    public void setContractName(String contractName) {
        this.contractName = contractName;
    }
}
