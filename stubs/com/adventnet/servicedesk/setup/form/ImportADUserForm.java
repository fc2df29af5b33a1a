// Stand-in for the service-desk platform's ImportADUserForm: the form importing users from Active Directory.
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class ImportADUserForm extends ActionForm {

    private String domainName;

    private String importUser;

    private String organization;

    private String selectOUs;

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getImportUser() {
        return importUser;
    }

    public void setImportUser(String importUser) {
        this.importUser = importUser;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getSelectOUs() {
        return selectOUs;
    }

    public void setSelectOUs(String selectOUs) {
        this.selectOUs = selectOUs;
    }
}
