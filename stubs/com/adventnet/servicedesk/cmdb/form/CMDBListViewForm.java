// Stand-in for the service-desk platform's CMDBListViewForm: the CMDB list view form.
package com.adventnet.servicedesk.cmdb.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class CMDBListViewForm extends ActionForm {

    private String[] checkbox;

    public String[] getCheckbox() {
        return checkbox;
    }

    public void setCheckbox(String[] checkbox) {
        this.checkbox = checkbox;
    }
}
