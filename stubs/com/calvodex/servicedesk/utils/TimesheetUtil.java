// Stand-in for the service-desk platform's TimesheetUtil.
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

public class TimesheetUtil {
    public Map transform(DataSet rs) throws SQLException {
        return null;
    }

    public SelectQueryImpl getSQLForTimesheetTechnicianView(Long startDate, Long endDate) throws Exception {
        return null;
    }

    protected SelectQueryImpl getArchiveSQLForTimesheetTechnicianView(Long startDate, Long endDate) throws Exception {
        return null;
    }

    protected ArrayList getTimesheetData(SelectQuery query) throws Exception {
        return null;
    }

    protected ArrayList getarcTimesheetData(SelectQuery query) throws Exception {
        return null;
    }

    private static TimesheetUtil instance = new TimesheetUtil();

    public static TimesheetUtil getInstance() {
        return instance;
    }

    // TODO-H MSPWorklogUtil.java:592 decl
    public Long getWorklogTimesheetId(Long id) {
        return id;
    }

    // TODO-H MSPWorklogUtil.java:593 assign
    public Boolean checkIsTimesheetSubmittedOrApproved(Long id) {
        return null;
    }
}
