// Stand-in for the service-desk platform's HdDashBoardUtil: dashboard widgets; a widget's name is its id, and the
// base adds no chart data.
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.ds.query.Criteria;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class HdDashBoardUtil {
    public Map getChartData(HttpServletRequest request, String widgetId) throws Exception {
        return new HashMap();
    }

    public Map getMSColumn3DChartData(HttpServletRequest request, String widgetId) throws Exception {
        return new HashMap();
    }

    protected Criteria getSiteCriteria(Long siteId) {
        return null;
    }

    public Criteria getManagerRoleCriteriaForTask(Long userID) throws Exception {
        return null;
    }

    public String getWidgetName(String widgetId) {
        return widgetId;
    }
}
