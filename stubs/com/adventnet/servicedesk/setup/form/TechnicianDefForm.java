// Stand-in for the service-desk platform's TechnicianDefForm.
package com.adventnet.servicedesk.setup.form;

public class TechnicianDefForm {
}
