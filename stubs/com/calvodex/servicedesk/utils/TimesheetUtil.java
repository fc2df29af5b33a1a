// Stand-in for the service-desk platform's TimesheetUtil: timesheets of technicians. Timesheets are not kept in these
// tables: no worklog belongs to one, so none is submitted or approved.
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.HashMap;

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

    /** The rows the query reads, each a map of column name to value. */
    protected ArrayList getTimesheetData(SelectQuery query) throws Exception {
        return readRows(query);
    }

    /** The archive is the same database here. */
    protected ArrayList getarcTimesheetData(SelectQuery query) throws Exception {
        return readRows(query);
    }

    private static ArrayList readRows(SelectQuery query) throws Exception {
        return SDQueryExecutor.execQuery(query, ds -> {
            ArrayList rows = new ArrayList();
            while (ds.next()) {
                HashMap row = new HashMap();
                for (int i = 1; i <= ds.getColumnCount(); i++) {
                    row.put(ds.getColumnName(i), ds.getValue(ds.getColumnName(i)));
                }
                rows.add(row);
            }
            return rows;
        });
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
