// Stand-in for the service-desk platform's DashBoardAction: the dashboard action; the dashboard is of the site the user's preference names (UserPreference DASHBOARD-SITE).
package com.calvodex.servicedesk.dashboard.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.zoho.authentication.AuthenticationUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DashBoardAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long accountId = AuthenticationUtil.getAccountID();
        if (accountId != null) {
            request.setAttribute("dashboardSite", ServiceDeskUtil.getInstance().getUserPreference(accountId, "DASHBOARD-SITE"));
        }
        return mapping.findForward("dashboard");
    }
}
