// Stand-in for the service-desk platform's ImportContractForm: the contract import form.
package com.calvodex.servicedesk.contract.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class ImportContractForm extends ActionForm {
}
