// Stand-in for the service-desk platform's RequestTemplateForm: the form of a request template.
package com.calvodex.servicedesk.template.request_templates;

import com.calvodex.servicedesk.mvc.ActionForm;
import org.json.JSONArray;

public class RequestTemplateForm extends ActionForm {

    private JSONArray selectedUserGroupsId;

    private boolean showToRequester;

    public JSONArray getSelectedUserGroupsId() {
        return selectedUserGroupsId;
    }

    public void setSelectedUserGroupsId(JSONArray selectedUserGroupsId) {
        this.selectedUserGroupsId = selectedUserGroupsId;
    }

    public boolean getShowToRequester() {
        return showToRequester;
    }

    public void setShowToRequester(boolean showToRequester) {
        this.showToRequester = showToRequester;
    }
}
