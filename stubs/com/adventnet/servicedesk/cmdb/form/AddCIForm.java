// Stand-in for the service-desk platform's AddCIForm: the form of a configuration item (CI) with its attribute values.
package com.adventnet.servicedesk.cmdb.form;

import com.calvodex.servicedesk.mvc.ActionForm;
import java.util.HashMap;

public class AddCIForm extends ActionForm {

    private String ciId;

    private String ciName;

    private String ciTypeId;

    private String ciDescription;

    private HashMap allCIDataHash;

    private String cancel;

    public String getCiId() {
        return ciId;
    }

    public void setCiId(String ciId) {
        this.ciId = ciId;
    }

    public String getCiName() {
        return ciName;
    }

    public void setCiName(String ciName) {
        this.ciName = ciName;
    }

    public String getCiTypeId() {
        return ciTypeId;
    }

    public void setCiTypeId(String ciTypeId) {
        this.ciTypeId = ciTypeId;
    }

    public String getCiDescription() {
        return ciDescription;
    }

    public void setCiDescription(String ciDescription) {
        this.ciDescription = ciDescription;
    }

    public HashMap getAllCIDataHash() {
        return allCIDataHash;
    }

    public void setAllCIDataHash(HashMap allCIDataHash) {
        this.allCIDataHash = allCIDataHash;
    }

    public String getCancel() {
        return cancel;
    }

    public void setCancel(String cancel) {
        this.cancel = cancel;
    }
}
