// Stand-in for the service-desk platform's ImportContractForm.
package com.calvodex.servicedesk.contract.form;

public class ImportContractForm {
}
