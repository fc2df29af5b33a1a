// Stand-in for the service-desk platform's EntityDetailsForm.
package com.calvodex.servicedesk.optood.form;

public class EntityDetailsForm {
}
