// Stand-in for the service-desk platform's AssignOwnerForm: the form assigning an owner to an asset.
package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class AssignOwnerForm extends ActionForm {

    private String user;

    private String department;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }
}
