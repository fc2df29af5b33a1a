// Stand-in for the service-desk platform's CMDBListViewAction: the CMDB list action; a delete request deletes the checked CIs.
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.cmdb.form.CMDBListViewForm;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CMDBListViewAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if ("delete".equals(request.getParameter("mode")) && "post".equalsIgnoreCase(request.getMethod())) {
            handleDelete((CMDBListViewForm) form, request);
        }
        return mapping.findForward("cmdbList");
    }

    /** Deletes the checked CIs. */
    protected void handleDelete(CMDBListViewForm form, HttpServletRequest request) throws Exception {
        String[] ciIds = form.getCheckbox();
        if (ciIds != null) {
            for (String ciId : ciIds) {
                DataAccess.delete("CI", new Criteria(Column.getColumn("CI", "CIID"), Long.valueOf(ciId), 0));
            }
        }
    }
}
