// Stand-in for the service-desk platform's ImportADUserForm.
package com.adventnet.servicedesk.setup.form;

public class ImportADUserForm {
}
