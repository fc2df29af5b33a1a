// Stand-in for the service-desk platform's HdDashBoardUtil: dashboard widgets; a widget's name is its id, and the
// base adds no chart data. getInstance answers the edition's class (v3api-overrides.properties).
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.ds.query.Criteria;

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
