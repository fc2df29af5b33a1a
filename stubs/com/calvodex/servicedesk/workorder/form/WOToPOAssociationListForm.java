// Stand-in for the service-desk platform's WOToPOAssociationListForm: the form of a request's purchase-order links.
package com.calvodex.servicedesk.workorder.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class WOToPOAssociationListForm extends ActionForm {

    private Long poid;

    public Long getPoid() {
        return poid;
    }

    public void setPoid(Long poid) {
        this.poid = poid;
    }
}
