package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Timesheet queries with account columns added. Live and archive reads run with the
 * BypassAccInactive flag set for the duration of the call.
 */
public class MSPTimesheetUtil extends TimesheetUtil {

	private static Logger logger = Logger.getLogger(MSPTimesheetUtil.class
			.getName());
	
	private static MSPTimesheetUtil instance = null;

	/**
	 * Creates the shared instance lazily on the first call, with no locking.
	 */
	public static MSPTimesheetUtil getInstance() {
		if (instance == null) {
			instance = new MSPTimesheetUtil();
		}
		return instance;
	}
	
	/**
	 * This method will be used to return the Timespent data for particular query.
	 * 
	 * @param query  Query which will be passed as input to get the Timespent data.
	 * @return    return the Timespent data for particular query.
	 * @throws Exception
	 */
	public Long getTimespent(SelectQuery query) throws Exception {
		// Returns 0 when the query yields no row or a null sum, so callers never get null.
		Map timeSpentData = new HashMap();
		timeSpentData = (Map) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>(){
			@Override
			public Map transform(DataSet rs) throws SQLException {
				Map data = new HashMap();
				// Each row overwrites the same key, so only the last row's Timespent survives.
				// This is meant for a single-row summation query.
				while(rs.next()){	
					data.put("Timespent", (Long) rs.getValue("Timespent"));
				}
				return data;
			}
		});
		Long timespent = (Long) timeSpentData.get("Timespent");
		if (timespent == null) {
			return 0L;
		}
		return timespent;
	}
	
	/**
	 * Sums TIMESPENT of the current user's charges whose start time is bounded by startTime and
	 * endTime, restricted to billable worklogs.
	 */
	public Long getTotalBillableTimeSpent(Long startTime,Long endTime) throws Exception{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ChargesTable"));
		sq.addJoin(new Join("ChargesTable","NoBillRequestCharges",new String[]{"CHARGEID"},new String[]{"REQUESTCHARGEID"},2));
		Criteria crit = new Criteria(Column.getColumn("ChargesTable", "TS_STARTTIME"), startTime, 4);
		crit = crit.and(new Criteria(Column.getColumn("ChargesTable", "TS_STARTTIME"), endTime, 6));
		crit = crit.and(new Criteria(Column.getColumn("ChargesTable", "TECHNICIANID"), ServiceDeskUtil.getInstance().getUserId(), 0));
		crit = crit.and(new Criteria(Column.getColumn("NoBillRequestCharges", "ISBILLABLEWORKLOG"), Boolean.valueOf(true), 0));
		Column timeSpent = new Column("ChargesTable", "TIMESPENT","Timespent").summation();
		timeSpent.setColumnAlias("Timespent");
		sq.addSelectColumn(timeSpent);
		sq.setCriteria(crit);
		// Runs after setCriteria, so it sees the criteria built above.
		MDHSettings.getInstance().updateHelpdeskCriteria(sq);
		Long totalTime = null;
		// A failed query is logged and reported as 0, the same as no billable time.
		try{
			totalTime = this.getTimespent(sq);
		}catch (Exception e) {
			logger.log(Level.SEVERE,"Exception occurred", e);
		}
		if(totalTime == null){
			return 0L;
		}
		return totalTime;
	}

	/**
	 * This is the SelectQuery for Timesheet technician View.
	 * @param startDate starttime of data retrived
	 * @param endDate  endTime of data retrived
	 * @return sq TimesheetQuery
	 * @throws Exception
	 */
	@Override
	public SelectQueryImpl getSQLForTimesheetTechnicianView(
			Long startDate, Long endDate) throws Exception {
		
		// The joins below start from TaskDetails, WorkOrder, Problem and ChangeDetails, so the
		// parent query must already include those tables.
		SelectQueryImpl sq = super.getSQLForTimesheetTechnicianView(startDate, endDate);
		
		// Every account column added to the select list is also grouped on. Under SQL grouping,
		// non-aggregated select columns must appear in GROUP BY.
		ArrayList<Column> grpByColumns = new ArrayList<Column>();

		// joining TaskDetails with TaskAccountMapping
		sq.addJoin(new Join(
				"TaskDetails", "TaskAccountMapping", new String[] {
						"TASKID"}, new String[] {
						"TASKID"}, 1));
		// Each mapping is joined on its own module key. Its module id and ACCOUNTID are selected
		// under distinct aliases, so modules do not collide.
		Column taskAccId = Column.getColumn("TaskAccountMapping",
				"TASKID","Task AccountMappingId");
		sq.addSelectColumn(taskAccId);
		Column taskAccountId = Column.getColumn("TaskAccountMapping",
				"ACCOUNTID", "Task AccountId");
		sq.addSelectColumn(taskAccountId);
		grpByColumns.add(taskAccId);
		grpByColumns.add(taskAccountId);

		// joining WorkOrder with WorkOrderAccountMapping
		sq.addJoin(new Join(
				"WorkOrder", "WorkOrderAccountMapping", new String[] {
						"WORKORDERID"}, new String[] {
						"WORKORDERID"}, 1));
		Column workorderAccId = Column.getColumn("WorkOrderAccountMapping",
				"WORKORDERID", "WorkOrder AccountMappingId");
		sq.addSelectColumn(workorderAccId);
		Column workorderAccountId = Column.getColumn("WorkOrderAccountMapping",
				"ACCOUNTID", "WorkOrder AccountId");
		sq.addSelectColumn(workorderAccountId);
		grpByColumns.add(workorderAccId);
		grpByColumns.add(workorderAccountId);

		// joining Problem with ProblemAccountMapping
		sq.addJoin(new Join(
				"Problem", "ProblemAccountMapping", new String[] {
						"PROBLEMID"}, new String[] {
						"PROBLEMID"}, 1));
		Column problemAccId = Column.getColumn("ProblemAccountMapping",
				"PROBLEMID", "Problem AccountMappingId");
		sq.addSelectColumn(problemAccId);
		Column problemAccountId = Column.getColumn("ProblemAccountMapping",
				"ACCOUNTID", "Problem AccountId");
		sq.addSelectColumn(problemAccountId);
		grpByColumns.add(problemAccId);
		grpByColumns.add(problemAccountId);

		// joining ChangeDetails with ChangeAccountMapping
		sq.addJoin(new Join(
				"ChangeDetails", "ChangeAccountMapping", new String[] {
						"CHANGEID"}, new String[] {
						"CHANGEID"}, 1));
		Column changerAccId = Column.getColumn("ChangeAccountMapping",
				"CHANGEID", "Change AccountMappingId");
		sq.addSelectColumn(changerAccId);
		Column changeAccountId = Column.getColumn("ChangeAccountMapping",
				"ACCOUNTID", "Change AccountId");
		sq.addSelectColumn(changeAccountId);
		grpByColumns.add(changerAccId);
		grpByColumns.add(changeAccountId);
		// Grouping is added once, after all four modules' columns are collected.
		sq.addGroupByColumns(grpByColumns);
		
		return sq;
	}

	/**
	 * This is the query to be formed to get the Timesheet details of technician
	 * from the Archive Database.
	 * @param startDate  Query to be generated based on the StartDate of the data to be retrived.
	 * @param endDate    Query to be generated based on the EndDate of the data to be retrived.
	 * @return sq SelectQueryImpl
	 * @throws Exception
	 */
	@Override
	protected SelectQueryImpl getArchiveSQLForTimesheetTechnicianView(Long startDate, Long endDate) throws Exception
	{
		// The archive query adds only the work order account mapping.
		SelectQueryImpl sq = super.getArchiveSQLForTimesheetTechnicianView(startDate, endDate);
		ArrayList<Column> grpByColumns = new ArrayList<Column>();
		// joining WorkOrder with WorkOrderAccountMapping
		sq.addJoin(new Join(
				"Arc_WorkOrder", "Arc_WorkOrderAccountMapping", new String[] {
						"WORKORDERID"}, new String[] {
						"WORKORDERID"}, 1));
		// Uses the same aliases as the live query, so live and archive rows read the same way.
		Column workorderAccId = Column.getColumn("Arc_WorkOrderAccountMapping",
				"WORKORDERID", "WorkOrder AccountMappingId");
		sq.addSelectColumn(workorderAccId);
		Column workorderAccountId = Column.getColumn("Arc_WorkOrderAccountMapping",
				"ACCOUNTID", "WorkOrder AccountId");
		sq.addSelectColumn(workorderAccountId);
		grpByColumns.add(workorderAccId);
		grpByColumns.add(workorderAccountId);
		sq.addGroupByColumns(grpByColumns);
		return sq;
	}
	
	/**
	 * Queries the Timesheet data with BypassAccInactive set in the AdditionalInfo,
	 * removing it again afterwards.
	 * @throws Exception 
	 */
	@Override
	protected ArrayList getTimesheetData(SelectQuery query) throws Exception{
		// The finally block removes the flag even when the query throws, so later queries on this
		// thread do not inherit it.
		try{
			MDHThreadLocal.setAdditionalInfo("BypassAccInactive", true);
			return super.getTimesheetData(query);
		}finally{
			MDHThreadLocal.removeAdditionalInfo("BypassAccInactive");
		}
	}
	
	/**
	 * This method will be used to return the query result for particular query from DB.Its only for Archive DB
	 * @param query
	 * @return
	 * @throws Exception
	 */
	@Override
	protected ArrayList getarcTimesheetData(SelectQuery query) throws Exception{
		// Same set-and-remove pairing as getTimesheetData, applied to the archive read.
		try {
			MDHThreadLocal.setAdditionalInfo("BypassAccInactive", true);
			return super.getarcTimesheetData(query);
		} finally {
			MDHThreadLocal.removeAdditionalInfo("BypassAccInactive");
		}
	}
	
}
