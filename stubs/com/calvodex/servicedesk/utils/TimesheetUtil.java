// Stand-in for the service-desk platform's TimesheetUtil: timesheets of technicians. Timesheets are not kept in these
// tables: no worklog belongs to one, so none is submitted or approved.
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;

public class TimesheetUtil {
    public SelectQueryImpl getSQLForTimesheetTechnicianView(Long startDate, Long endDate) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TaskDetails"));
        sq.addSelectColumn(Column.getColumn("TaskDetails", "*"));
        return sq;
    }

    protected SelectQueryImpl getArchiveSQLForTimesheetTechnicianView(Long startDate, Long endDate) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TaskDetails"));
        sq.addSelectColumn(Column.getColumn("TaskDetails", "*"));
        return sq;
    }

    protected ArrayList getTimesheetData(SelectQuery query) throws Exception {
        return new ArrayList();
    }

    protected ArrayList getarcTimesheetData(SelectQuery query) throws Exception {
        return new ArrayList();
    }

    private static TimesheetUtil instance = new TimesheetUtil();

    public static TimesheetUtil getInstance() {
        return instance;
    }

    public Long getWorklogTimesheetId(Long worklogId) {
        return null;
    }

    public Boolean checkIsTimesheetSubmittedOrApproved(Long timesheetId) {
        return Boolean.FALSE;
    }
}
