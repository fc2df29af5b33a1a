// Stand-in for the service-desk platform's ContractDefForm.
package com.adventnet.servicedesk.contract.form;

public class ContractDefForm {
}
