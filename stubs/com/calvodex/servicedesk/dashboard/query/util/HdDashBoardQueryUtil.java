// Stand-in for the service-desk platform's HdDashBoardQueryUtil: the queries of dashboard widgets. Periods ("this_year",
// "last_month", "this_quarter", "last_week"...) filter a time column held as milliseconds; year periods group by year
// and month, the others by week of year.
package com.calvodex.servicedesk.dashboard.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Calendar;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class HdDashBoardQueryUtil {
    private static HdDashBoardQueryUtil instance;

    /** The edition's class (v3api-overrides.properties). */
    public static synchronized HdDashBoardQueryUtil getInstance() throws Exception {
        if (instance == null) {
            instance = (HdDashBoardQueryUtil) com.calvodex.sdpod.v3api.utils.V3Overrides.newInstance(HdDashBoardQueryUtil.class);
        }
        return instance;
    }

    /** The requests of the dashboard's site: "0" all sites (no criteria), else that site. */
    public Criteria getSiteCriteria(String siteId, HttpServletRequest request) throws Exception {
        return "0".equals(siteId) ? null : new Criteria(Column.getColumn("WorkOrder", "SITEID"), siteId, 0);
    }

    /** A requester's own requests, and those his manager role (UserManager) lets him see. */
    public Criteria getRequesterScopedWorkOrderCriteria(boolean useAlias) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        Criteria own = new Criteria(Column.getColumn(useAlias ? "wo" : "WorkOrder", "REQUESTERID"), userId, 0);
        Criteria managed = ServiceDeskUtil.getInstance().getManagerRole(userId) == null ? null : getManagerRoleCriteria(userId, useAlias);
        return managed == null ? own : own.or(managed);
    }

    public Criteria getManagerRoleCriteria(Long userID, boolean useAlias) throws Exception {
        return null;
    }

    /** The signed-in user's sites (id -> name). */
    public Map getUserSiteIds() throws Exception {
        return ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
    }

    public Criteria getNullCriteria(String tableAlias, String columnAlias) {
        return new Criteria(Column.getColumn(tableAlias, columnAlias), null, 0);
    }

    /** An administrator sees every site: no site criteria. */
    public Criteria getSiteCriteriaForAdmin(String tableAlias, String columnAlias) throws Exception {
        return null;
    }

    /** [start, end) of a period in milliseconds, or null for an unknown period. */
    static long[] period(String type) {
        if (type == null) {
            return null;
        }
        Calendar from = Calendar.getInstance();
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        Calendar to = (Calendar) from.clone();
        int month = from.get(Calendar.MONTH);
        switch (type) {
            case "this_year":
            case "last_year":
                from.set(Calendar.DAY_OF_YEAR, 1);
                if (type.startsWith("last")) {
                    from.add(Calendar.YEAR, -1);
                }
                to.setTime(from.getTime());
                to.add(Calendar.YEAR, 1);
                break;
            case "this_month":
            case "last_month":
                from.set(Calendar.DAY_OF_MONTH, 1);
                if (type.startsWith("last")) {
                    from.add(Calendar.MONTH, -1);
                }
                to.setTime(from.getTime());
                to.add(Calendar.MONTH, 1);
                break;
            case "this_quarter":
            case "last_quarter":
                from.set(Calendar.DAY_OF_MONTH, 1);
                from.set(Calendar.MONTH, (month / 3) * 3);
                if (type.startsWith("last")) {
                    from.add(Calendar.MONTH, -3);
                }
                to.setTime(from.getTime());
                to.add(Calendar.MONTH, 3);
                break;
            case "this_week":
            case "last_week":
                from.set(Calendar.DAY_OF_WEEK, from.getFirstDayOfWeek());
                if (type.startsWith("last")) {
                    from.add(Calendar.WEEK_OF_YEAR, -1);
                }
                to.setTime(from.getTime());
                to.add(Calendar.WEEK_OF_YEAR, 1);
                break;
            default:
                return null;
        }
        return new long[]{from.getTimeInMillis(), to.getTimeInMillis()};
    }

    /** Limits the query to the period on the table's time column. */
    public SelectQuery setFilterCriteria(String type, String table, String column, SelectQuery query) {
        long[] p = period(type);
        if (p == null) {
            return query;
        }
        Criteria crit = new Criteria(Column.getColumn(table, column), p[0], 4).and(new Criteria(Column.getColumn(table, column), p[1], 7));
        query.setCriteria(query.getCriteria() == null ? crit : query.getCriteria().and(crit));
        return query;
    }

    /** Adds the period columns of the time column (year and month, or week of year) as the first columns, grouped. */
    public SelectQuery getSelectColumn(String type, String table, String column, SelectQuery query) {
        String time = "DATEADD(MILLISECOND, " + table + "." + column + ", TIMESTAMP '1970-01-01 00:00:00')";
        String[] parts = type != null && type.contains("year") ? new String[]{"YEAR", "MONTH"} : new String[]{"ISO_WEEK"};
        for (int i = 0; i < parts.length; i++) {
            Column c = Column.getColumn(table, column, parts[i]);
            c.setColumnExpression(parts[i] + "(" + time + ")");
            query.addSelectColumn(c, i);
            query.addGroupByColumn(c);
        }
        return query;
    }
}
