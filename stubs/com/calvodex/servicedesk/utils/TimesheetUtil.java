// Stand-in for the service-desk platform's TimesheetUtil: timesheets of technicians. Timesheets are not kept in these
// tables: no worklog belongs to one, so none is submitted or approved.
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class TimesheetUtil {
    /**
     * The technician view: the signed-in technician's time (ChargesTable) started in the period, summed per task, request,
     * problem and change it was logged on (TaskToCharge, WorkOrderToCharge, ProblemToCharge, ChangeToCharge).
     */
    public SelectQueryImpl getSQLForTimesheetTechnicianView(Long startDate, Long endDate) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ChargesTable"));
        String[][] entities = {{"TaskToCharge", "TaskDetails", "TASKID"}, {"WorkOrderToCharge", "WorkOrder", "WORKORDERID"},
                {"ProblemToCharge", "Problem", "PROBLEMID"}, {"ChangeToCharge", "ChangeDetails", "CHANGEID"}};
        ArrayList<Column> entityColumns = new ArrayList<Column>();
        for (String[] entity : entities) {
            sq.addJoin(new Join("ChargesTable", entity[0], new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join(entity[0], entity[1], new String[]{entity[2]}, new String[]{entity[2]}, Join.LEFT_JOIN));
            entityColumns.add(Column.getColumn(entity[1], entity[2]));
            sq.addSelectColumn(Column.getColumn(entity[1], entity[2]));
        }
        Column timeSpent = new Column("ChargesTable", "TIMESPENT", "Timespent").summation();
        timeSpent.setColumnAlias("Timespent");
        sq.addSelectColumn(timeSpent);
        Criteria crit = new Criteria(Column.getColumn("ChargesTable", "TECHNICIANID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ChargesTable", "TS_STARTTIME"), startDate, QueryConstants.GREATER_EQUAL));
        sq.setCriteria(crit.and(new Criteria(Column.getColumn("ChargesTable", "TS_STARTTIME"), endDate, QueryConstants.LESS_EQUAL)));
        sq.addGroupByColumns(entityColumns);
        return sq;
    }

    /** The rows of the technician view of the period (getSQLForTimesheetTechnicianView, read by getTimesheetData). */
    public ArrayList getTechnicianViewData(Long startDate, Long endDate) throws Exception {
        return getTimesheetData(getSQLForTimesheetTechnicianView(startDate, endDate));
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
