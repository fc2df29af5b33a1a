// Stand-in for the service-desk platform's AssignOwnerForm.
package com.adventnet.servicedesk.asset.form;

public class AssignOwnerForm {
}
