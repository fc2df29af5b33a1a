// Stand-in for the service-desk platform's DC technician sync screen: the endpoint manager (DC) names a technician
// (userID) and his DC role (role); DCTechnicianUtil gives him the role here and the answer is "true" or "false".
package com.calvodex.servicedesk.setup.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.setup.util.DCTechnicianUtil;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DCTechnicianSyncAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            return mapping.findForward("AuthError");
        }
        boolean synced = DCTechnicianUtil.getInstance().syncDCTechnicianRole(Long.valueOf(request.getParameter("userID")), request.getParameter("role"));
        PrintWriter out = response.getWriter();
        out.print(synced);
        out.close();
        return null;
    }
}
