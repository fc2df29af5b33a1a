// Stand-in for the service-desk platform's AssociateContractForm.
package com.adventnet.servicedesk.setup.form;

public class AssociateContractForm {
}
