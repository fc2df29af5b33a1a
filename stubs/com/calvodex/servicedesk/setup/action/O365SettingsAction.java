// Stand-in for the service-desk platform's Office 365 settings screen: operation=discover runs the discovery of
// Office 365 users (accountID: the account it runs for). Office 365 can't be reached here, so no user is fetched; the
// discovery goes on with the users it found before (O365Users) through O365Util and answers "success".
// operation=saveDomain (name) saves an Office 365 domain through O365Util and answers it.
package com.calvodex.servicedesk.setup.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.setup.util.O365Util;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class O365SettingsAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            return mapping.findForward("AuthError");
        }
        if ("discover".equals(request.getParameter("operation"))) {
            String accountID = request.getParameter("accountID");
            O365Util.getInstance().updateO365DiscoveryData(accountID == null ? null : Long.valueOf(accountID), new JSONObject());
            PrintWriter out = response.getWriter();
            out.print("success");
            out.close();
        } else if ("saveDomain".equals(request.getParameter("operation"))) {
            JSONObject domain = new JSONObject().put("name", request.getParameter("name"));
            PrintWriter out = response.getWriter();
            out.print(O365Util.getInstance().saveO365Details("domain", domain, "add", null));
            out.close();
        }
        return null;
    }
}
