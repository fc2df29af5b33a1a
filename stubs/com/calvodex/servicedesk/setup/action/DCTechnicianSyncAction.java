// Stand-in for the service-desk platform's DC technician sync screen: the endpoint manager (DC) names a technician
// (userID) and his DC role (role); DCTechnicianUtil gives him the role here and the answer is "true" or "false". With
// operation=syncToDC the technician (userID, his login name) is sent to DC instead (DCBundlingUtil.updateSDPUserToDC),
// answered with how that call went.
package com.calvodex.servicedesk.setup.action;

import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.setup.util.DCTechnicianUtil;

import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DCTechnicianSyncAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            return mapping.findForward("AuthError");
        }
        Long userId = Long.valueOf(request.getParameter("userID"));
        PrintWriter out = response.getWriter();
        if ("syncToDC".equals(request.getParameter("operation"))) {
            Properties props = new Properties();
            props.put("userID", userId);
            Object loginName = SDQueryUtil.value("SELECT NAME FROM AaaLogin WHERE USER_ID = ?", userId);
            if (loginName != null) {
                props.put("userName", loginName);
            }
            out.print(DCBundlingUtil.getInstance().updateSDPUserToDC("Save", props, null));
        } else {
            out.print(DCTechnicianUtil.getInstance().syncDCTechnicianRole(userId, request.getParameter("role")));
        }
        out.close();
        return null;
    }
}
