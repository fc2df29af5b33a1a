// Stand-in for the service-desk platform's RoleDefForm: the form of a role.
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class RoleDefForm extends ActionForm {
}
