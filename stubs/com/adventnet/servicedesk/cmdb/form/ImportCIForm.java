// Stand-in for the service-desk platform's ImportCIForm.
package com.adventnet.servicedesk.cmdb.form;

public class ImportCIForm {
}
