// Stand-in for the service-desk platform's HdDashBoardQueryUtil.
package com.calvodex.servicedesk.dashboard.query.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import java.util.Map;

public class HdDashBoardQueryUtil {
    public Criteria getRequesterScopedWorkOrderCriteria(boolean useAlias) throws Exception {
        return null;
    }

    public Criteria getManagerRoleCriteria(Long userID, boolean useAlias) throws Exception {
        return null;
    }

    public Map getUserSiteIds() throws Exception {
        return null;
    }

    public Criteria getNullCriteria(String tableAlias, String columnAlias) {
        return null;
    }

    public Criteria getSiteCriteriaForAdmin(String tableAlias, String columnAlias) throws Exception {
        return null;
    }

    // TODO-H MSPHdDashBoardQueryUtil.java:240 assign; MSPHdDashBoardQueryUtil.java:256 assign; MSPHdDashBoardQueryUtil.java:287 assign; MSPHdDashBoardQueryUtil.java:324 assign; MSPHdDashBoardQueryUtil.java:357 assign; MSPHdDashBoardQueryUtil.java:397 assign; MSPHdDashBoardQueryUtil.java:479 assign; MSPHdDashBoar
    public SelectQuery setFilterCriteria(String name, String name1, String name2, SelectQuery selectQuery) {
        return null;
    }

    private static HdDashBoardQueryUtil instance = new HdDashBoardQueryUtil();

    public static HdDashBoardQueryUtil getInstance() {
        return instance;
    }

    // TODO-H MSPHdDashBoardQueryUtil.java:234 assign; MSPHdDashBoardQueryUtil.java:339 assign; MSPHdDashBoardQueryUtil.java:467 decl; MSPHdDashBoardQueryUtil.java:517 decl; MSPHdDashBoardQueryUtil.java:655 assign; MSPHdDashBoardQueryUtil.java:751 assign
    public SelectQuery getSelectColumn(String name, String name1, String name2, SelectQuery selectQuery) {
        return selectQuery;
    }

}
