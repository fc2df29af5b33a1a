// Stand-in for the service-desk platform's DashBoardAction: the dashboard action; the dashboard is of the site the user's
// preference names (UserPreference DASHBOARD-SITE), which the site the user picks (parameter "site") replaces. A widget
// (widgetId) answers its chart data from HdDashBoardUtil as JSON; the dashboard lists the sites the user picks from
// (dashboardSites).
package com.calvodex.servicedesk.dashboard.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.dashboard.query.util.HdDashBoardQueryUtil;
import com.calvodex.servicedesk.dashboard.util.HdDashBoardUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.zoho.authentication.AuthenticationUtil;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class DashBoardAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long accountId = AuthenticationUtil.getAccountID();
        if (accountId != null) {
            if (request.getParameter("site") != null) {
                ServiceDeskUtil.getInstance().setUserPreference(accountId, "DASHBOARD-SITE", request.getParameter("site"));
            }
            request.setAttribute("dashboardSite", ServiceDeskUtil.getInstance().getUserPreference(accountId, "DASHBOARD-SITE"));
        }
        String widgetId = request.getParameter("widgetId");
        if (widgetId != null) {
            Map chart = HdDashBoardUtil.getInstance().getChartData(request, widgetId);
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.print(new JSONObject(chart));
            out.close();
            return null;
        }
        request.setAttribute("dashboardSites", HdDashBoardQueryUtil.getInstance().getUserSiteIds());
        return mapping.findForward("dashboard");
    }
}
