// Stand-in for the service-desk platform's ExportImportForm: the asset export/import form.
package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class ExportImportForm extends ActionForm {

    private String site;

    private String submit;

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getSubmit() {
        return submit;
    }

    public void setSubmit(String submit) {
        this.submit = submit;
    }
}
