// Stand-in for the service-desk platform's HdDashBoardUtil: dashboard widgets; a widget's name is its id. The base's
// widgets "Requests" and "Tasks" count the requests and tasks the user may see on the dashboard's site (request attribute
// dashboardSite, "0" or none: all sites); every other widget is a multi-series column chart, of which the base draws
// none. getInstance answers the edition's class (v3api-overrides.properties).
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.dashboard.query.util.HdDashBoardQueryUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class HdDashBoardUtil {
    private static HdDashBoardUtil instance;

    public static synchronized HdDashBoardUtil getInstance() throws Exception {
        if (instance == null) {
            instance = (HdDashBoardUtil) com.calvodex.sdpod.v3api.utils.V3Overrides.newInstance(HdDashBoardUtil.class);
        }
        return instance;
    }

    public Map getChartData(HttpServletRequest request, String widgetId) throws Exception {
        String widget = getWidgetName(widgetId);
        if (!"Requests".equals(widget) && !"Tasks".equals(widget)) {
            return getMSColumn3DChartData(request, widgetId);
        }
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        HdDashBoardQueryUtil queries = HdDashBoardQueryUtil.getInstance();
        String site = request.getAttribute("dashboardSite") == null ? "0" : (String) request.getAttribute("dashboardSite");
        boolean requester = "Requester".equals(sdUtil.getUserType());
        Criteria criteria;
        if ("Tasks".equals(widget)) {
            criteria = requester ? getManagerRoleCriteriaForTask(sdUtil.getUserId()) : getSiteCriteria("0".equals(site) ? null : Long.valueOf(site));
        } else if (requester) {
            criteria = queries.getRequesterScopedWorkOrderCriteria(false);
        } else if ("0".equals(site) && sdUtil.isUserContainsRole("SDAdmin")) {
            criteria = queries.getSiteCriteriaForAdmin("WorkOrder", "SITEID");
        } else {
            criteria = queries.getSiteCriteria(site, request);
        }
        String table = "Tasks".equals(widget) ? "TaskDetails" : "WorkOrder";
        Map data = new HashMap();
        data.put(widget, String.valueOf(DataAccess.get(table, criteria).size(table)));
        Map chart = new HashMap();
        chart.put("Data", data);
        return chart;
    }

    public Map getMSColumn3DChartData(HttpServletRequest request, String widgetId) throws Exception {
        return new HashMap();
    }

    /** The tasks of the site; none given: every site. */
    protected Criteria getSiteCriteria(Long siteId) {
        return siteId == null ? null : new Criteria(Column.getColumn("TaskDetails", "SITEID"), siteId, 0);
    }

    /** The tasks a requester sees: his own. */
    public Criteria getManagerRoleCriteriaForTask(Long userID) throws Exception {
        return new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userID, 0);
    }

    public String getWidgetName(String widgetId) {
        return widgetId;
    }
}
