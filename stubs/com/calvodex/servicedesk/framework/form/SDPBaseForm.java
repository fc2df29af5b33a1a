// Stand-in for the service-desk platform's SDPBaseForm: the base of the API forms.
package com.calvodex.servicedesk.framework.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class SDPBaseForm extends ActionForm {
}
