// Stand-in for the service-desk platform's ConfirmImportForm.
package com.adventnet.servicedesk.setup.form;

public class ConfirmImportForm {
}
