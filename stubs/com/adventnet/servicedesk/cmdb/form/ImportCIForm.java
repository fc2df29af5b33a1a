// Stand-in for the service-desk platform's ImportCIForm: the CI import form.
package com.adventnet.servicedesk.cmdb.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class ImportCIForm extends ActionForm {

    private String ciTypeId;

    private String dateFormat;

    public String getCiTypeId() {
        return ciTypeId;
    }

    public void setCiTypeId(String ciTypeId) {
        this.ciTypeId = ciTypeId;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }
}
