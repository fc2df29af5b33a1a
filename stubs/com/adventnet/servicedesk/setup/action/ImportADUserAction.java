// Stand-in for the service-desk platform's ImportADUserAction: the import-from-Active-Directory action; the directory cannot be reached here, so nothing is imported.
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.setup.form.ImportADUserForm;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ImportADUserAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ImportADUserForm adUserForm = (ImportADUserForm) form;
        if (adUserForm.getImportUser() != null) {
            handleSave(adUserForm, request);
            return null;
        }
        return mapping.findForward("importADPage");
    }

    /** Importing needs the directory server, which cannot be reached here: nothing is saved. */
    protected void handleSave(ImportADUserForm adUserForm, HttpServletRequest request) throws Exception {
    }
}
