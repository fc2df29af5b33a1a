// Stand-in for the service-desk platform's ConfirmImportForm: the form confirming a CSV import.
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class ConfirmImportForm extends ActionForm {
}
