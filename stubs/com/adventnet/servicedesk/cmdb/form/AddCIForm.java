// Stand-in for the service-desk platform's AddCIForm.
package com.adventnet.servicedesk.cmdb.form;

public class AddCIForm {
}
