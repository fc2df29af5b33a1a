// Stand-in for the service-desk platform's RequesterDefForm.
package com.adventnet.servicedesk.setup.form;

public class RequesterDefForm {
}
