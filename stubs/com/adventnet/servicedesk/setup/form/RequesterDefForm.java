// Stand-in for the service-desk platform's RequesterDefForm: the form of a requester.
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class RequesterDefForm extends ActionForm {

    private String site;

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }
}
