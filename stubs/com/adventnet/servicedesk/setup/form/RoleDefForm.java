// Stand-in for the service-desk platform's RoleDefForm.
package com.adventnet.servicedesk.setup.form;

public class RoleDefForm {
}
