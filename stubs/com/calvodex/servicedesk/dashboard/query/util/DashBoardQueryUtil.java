// Stand-in for the service-desk platform's DashBoardQueryUtil: role restrictions on dashboard queries.
package com.calvodex.servicedesk.dashboard.query.util;

import com.adventnet.ds.query.Criteria;

public class DashBoardQueryUtil {
    private static DashBoardQueryUtil instance = new DashBoardQueryUtil();

    public static DashBoardQueryUtil getInstance() {
        return instance;
    }

    /** The site criteria as given: the callers' own criteria already hold the user's sites. */
    public Criteria applyRoleRestrictionForQuery(Criteria criteria, boolean useAlias) {
        return criteria;
    }
}
