// Stand-in for the service-desk platform's RequesterDefAction: the requester form action; on a given requester it fills the form with the requester details.
package com.adventnet.servicedesk.setup.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequesterDefAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String id = request.getParameter("id");
        if (id != null && id.matches("\\d+")) {
            request.setAttribute("id", id);
            Long deptId = DBUtilities.getInstance().getDepartmentOfRequester(Long.valueOf(id));
            if (deptId != null) {
                request.setAttribute("siteID", DBUtilities.getInstance().getSiteOfDepartment(deptId));
            }
            request.setAttribute("userDetails", setUserDetailsInForm(request, Long.valueOf(id), form));
        }
        return mapping.findForward("requesterPage");
    }

    /** The requester's details, as shown on the page. */
    protected Hashtable setUserDetailsInForm(HttpServletRequest request, Long userID, ActionForm form) throws Exception {
        Hashtable details = new Hashtable();
        DataObject userDO = UserAdminUtil.getInstance().getUserDO(userID);
        if (userDO != null && userDO.containsTable("AaaUser")) {
            Row user = userDO.getRow("AaaUser");
            for (String column : user.getColumns()) {
                if (user.get(column) != null) {
                    details.put(column, user.get(column));
                }
            }
        }
        return details;
    }
}
