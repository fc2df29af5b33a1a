/*
 * Builds the dashboard widget queries and site criteria for a service desk that serves several
 * accounts, overriding the site and manager scoping inherited from HdDashBoardQueryUtil. Site
 * scoping reads the account id that the existing comments place under key "1" of the per-thread
 * MSPThreadLocal map. When that id is non-zero it narrows queries to that account's sites. When it
 * is 0 it mostly defers to the parent class. Many query builders start a SelectQuery on one table
 * and add aggregate columns. They then narrow it by account, either through
 * setAccCri4WorklogMetadata, setAccountCriCSAT or inline copies of the same rule, and pass it
 * through the inherited setFilterCriteria for the period named by type.
 */
package com.calvodex.servicedesk.dashboard.query.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MSPHdDashBoardQueryUtil extends HdDashBoardQueryUtil {

	/**
	 * Single shared instance, created on first use by getInstance.
	 */
	private static MSPHdDashBoardQueryUtil mspHDQryUtil = null;
	private static Logger logger = Logger.getLogger(MSPHdDashBoardQueryUtil.class.getName());

	/**
	 * Creates the instance lazily on the first call. If the constructor throws, the stack trace is
	 * printed and null is returned, and the next call tries again.
	 */
	public static MSPHdDashBoardQueryUtil getInstance() {
		if (mspHDQryUtil == null) {
			try {
				mspHDQryUtil = new MSPHdDashBoardQueryUtil();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return mspHDQryUtil;
	}
	
	
	/**
	 * Unlike getUserSiteIds, this has no special case for an account id of 0; the parsed id is
	 * passed straight to getSitesForAccount together with the current user id.
	 */
	protected Map getUserSites() throws Exception{		
			Long accountId = new Long((String)MSPThreadLocal.get().get("1")); //Sites of the current account visible to the user
			return AccountUtil.getInstance().getSitesForAccount(accountId, ServiceDeskUtil.getInstance().getUserId());
		
	}
	
    /**
     * Builds the WorkOrder.SITEID restriction for a dashboard. A siteId of "0" means every site of
     * the thread's account that the user can see, matched with IN. Any other value is matched with
     * EQUAL. Users without the SDAdmin role then have the result passed through the role
     * restriction of DashBoardQueryUtil.
     */
    public Criteria getSiteCriteria(String siteId, HttpServletRequest request)  throws Exception {
    	
    	Criteria siteCri = null;
    	// A null siteId skips this branch and falls to the EQUAL branch, so the comparison there
    	// is made against null.
    	if(siteId != null && siteId.equals("0")){	//No I18N
    		logger.log(Level.FINE,"inside SDAdmin check...");
    		Long accId = new Long((String)MSPThreadLocal.get().get("1"));//Account id of the current thread scopes the site lookup
    		// With account id 0, or an account with no visible sites, siteCri stays null and is
    		// returned that way unless the role restriction below replaces it.
    		if(accId != 0){
    		Map siteHash = AccountUtil.getInstance().getSitesForAccount(accId, ServiceDeskUtil.getInstance().getUserId());
    		ArrayList siteIds = new ArrayList();
			// Set only once a key has been copied, so no IN criterion is ever built from an empty
			// array.
			boolean appendSiteId = false;
    			for(Iterator iter = siteHash.keySet().iterator(); iter.hasNext();){	//No I18N
    				siteIds.add(iter.next());
    				appendSiteId = true;
    			}
			if(appendSiteId){
			    siteCri = new Criteria(Column.getColumn("WorkOrder", "SITEID"),siteIds.toArray() , QueryConstants.IN);//No I18N
			}
    		}
    	}else{
    	    
    	    siteCri =  new Criteria(Column.getColumn("WorkOrder", "SITEID"), siteId , QueryConstants.EQUAL);	//No I18N
    	}
	    if (!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {
	    	// The role restriction comes from the DashBoardQueryUtil singleton rather than this
	    	// instance, and it receives siteCri even when siteCri is null.
	    	siteCri = DashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery( siteCri, false);
	    }

	    return siteCri;
    }
    
    /**
     * For a user of type "Requester" whose manager role is 3, returns an IN criterion on
     * WorkOrder.SITEID. It covers every site of the account returned by getRequesterAccount and
     * does not filter by user the way getSitesForAccount(accId, userId) does elsewhere. All other
     * users get the parent class's criterion.
     */
    @Override
    public Criteria getRequesterScopedWorkOrderCriteria (boolean useAlias) throws Exception {
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        StringBuilder requesterCriBuilder = new StringBuilder(" AND ");
        if("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
            final Integer managerRole = ServiceDeskUtil.getInstance().getManagerRole(userID);
            if((managerRole!=null) && (managerRole==3)) {
                Long accId = AccountUtil.getInstance().getRequesterAccount(userID);
                Iterator userSitesIter = AccountUtil.getInstance().getSitesForAccount(accId).keySet().iterator();
                Criteria siteCrit = null;
                ArrayList siteIds = new ArrayList();
                while(userSitesIter.hasNext()) {
                    // Keys of the account's site map are cast to Long, so the map must be keyed by
                    // Long site ids or this cast throws.
                    Long siteId = (Long)userSitesIter.next();
                    siteIds.add(siteId);
                }
                siteCrit = new Criteria(Column.getColumn("WorkOrder","SITEID"), siteIds.toArray() , QueryConstants.IN);//No I18N
                return siteCrit;
            }
        }
        return super.getRequesterScopedWorkOrderCriteria(useAlias);
    }

    /**
     * Manager role 3 gets an IN criterion over every site of the requester's account. The column
     * is qualified by the alias "wo" when useAlias is true and by "WorkOrder" otherwise. Any other
     * role, or a null role, goes to the parent class.
     */
    @Override
    public Criteria getManagerRoleCriteria(Long userID, boolean useAlias) throws Exception {
        Criteria managerCrit = null;
        final Integer managerRole = ServiceDeskUtil.getInstance().getManagerRole(userID);
        String tableName = useAlias ? "wo" : "WorkOrder";
        //manager role 3 is restricted to the sites of the requester's account
        if(managerRole != null && managerRole == 3) {
            Long accId = AccountUtil.getInstance().getRequesterAccount(userID);
            Set userAccSites = AccountUtil.getInstance().getSitesForAccount(accId).keySet();
            managerCrit = new Criteria(Column.getColumn(tableName, "SITEID"), userAccSites.toArray(), QueryConstants.IN);//No I18N
            return managerCrit;
        }
        return super.getManagerRoleCriteria(userID, useAlias);
    }

	/**
	 * Returns the sites of the thread's account visible to the current user. When the thread's
	 * account id is 0, the parent class's site lookup is used instead.
	 */
	@Override
	public Map getUserSiteIds() throws Exception{
		Long accId = new Long((String)MSPThreadLocal.get().get("1"));//Account id of the current thread scopes the site lookup
		if(accId != 0){
			Map siteHash = AccountUtil.getInstance().getSitesForAccount(accId, ServiceDeskUtil.getInstance().getUserId());
			return siteHash;
		}
		else{
			return super.getUserSiteIds();
		}
	}

	/**
	 * Returns a "column equals null" criterion only when the user holds the
	 * ViewRequestsNotInAnySite role and the thread's account id is 0. Otherwise it returns null,
	 * and callers must null-check before combining it.
	 */
	@Override
	public Criteria getNullCriteria(String tableAlias, String columnAlias) {
		Criteria nullCri = null;
		Long accId = new Long((String) MSPThreadLocal.get().get("1"));// Account id of the current thread
		// A failure in the role check is logged and printed, and null is returned, so the caller
		// simply gets no extra criterion.
		try {
			if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite") && (accId == 0)) {
				nullCri = new Criteria(new Column(tableAlias, columnAlias), null,
						QueryConstants.EQUAL);
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while getting null criteria for dashboard widget");
			e.printStackTrace();
		}
		return nullCri;
	}

	/**
	 * For a non-zero account id, builds an IN criterion on the given alias and column over the
	 * account's sites visible to the user. It ORs in the null-site criterion whenever one is
	 * supplied. With no visible sites, the method returns null. An account id of 0 goes to the
	 * parent class.
	 */
	@Override
	public Criteria getSiteCriteriaForAdmin(String tableAlias, String columnAlias) throws Exception {
		Long accId = new Long((String) MSPThreadLocal.get().get("1"));// Account id of the current thread scopes the site lookup
		if (accId != 0) {
			Map sites = new Hashtable();
			ArrayList siteIds = new ArrayList();
			Criteria siteCriteria = null;
			sites = AccountUtil.getInstance().getSitesForAccount(accId, ServiceDeskUtil.getInstance().getUserId());
			if (sites != null && !sites.isEmpty()) {
				for (Iterator iter = sites.keySet().iterator(); iter.hasNext();) {
					siteIds.add(iter.next());
				}
				siteCriteria = new Criteria(new Column(tableAlias, columnAlias), siteIds.toArray(),
						QueryConstants.IN);
				// The null criterion comes from whatever instance HdDashBoardQueryUtil.getInstance
				// returns, which need not be this object.
				Criteria nullCri = HdDashBoardQueryUtil.getInstance().getNullCriteria(tableAlias, columnAlias);
				if (nullCri != null) {
					siteCriteria = siteCriteria.or(nullCri);
				}
			}
			return siteCriteria;
		} else {
			return super.getSiteCriteriaForAdmin(tableAlias, columnAlias);
		}
	}

		/**
		 * Narrows a WorkLogMetaData query by ACCOUNTID and returns the same query object. A null
		 * thread account leaves it untouched. A non-zero account matches that one id. Account 0
		 * matches the user's accounts from getAllAccounts, unless userHasViewAll is true, in which
		 * case no limit is added. The new criterion is ANDed onto whatever criteria the query
		 * already holds, so callers may set their own filters first.
		 */
		public SelectQuery setAccCri4WorklogMetadata(SelectQuery sql) throws Exception{
		Long accountId = MSPFactory.getAccountUtil().getThreadLocalAccount();
		if (accountId != null) {
			Criteria mspCrit = null;
			if (accountId != 0) {
				mspCrit = new Criteria(Column.getColumn("WorkLogMetaData", "ACCOUNTID"), accountId,
						QueryConstants.EQUAL);
			} else if (!userHasViewAll()) {

				Set accounts = MSPFactory.getAccountUtil().getAllAccounts(ServiceDeskUtil.getInstance().getUserId())
						.keySet();
				mspCrit = new Criteria(Column.getColumn("WorkLogMetaData", "ACCOUNTID"), accounts.toArray(),
						QueryConstants.IN);
			}
			Criteria cri = sql.getCriteria();
			if (mspCrit != null) {
				if (cri != null) {
					cri = cri.and(mspCrit);
				} else {
					cri = mspCrit;
				}
				sql.setCriteria(cri);
			}
		}
		return sql;
	}

	/**
	 * Total charges per period. getSelectColumn adds the period column derived from
	 * WorkLogMetaData.DATE, and the account limit is applied before the date filter from
	 * setFilterCriteria.
	 */
	public SelectQuery getWorklogCostSQL(String type) throws Exception {

        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkLogMetaData"));
        sql = getSelectColumn(type, "WorkLogMetaData", "DATE", sql);
        Column col = Column.getColumn("WorkLogMetaData", "TOTAL_CHARGE").summation();
        sql.addSelectColumn(col);

        sql = setAccCri4WorklogMetadata(sql);

        sql = setFilterCriteria(type, "WorkLogMetaData", "DATE",sql);

        return sql;
        
	}

	/**
	 * Same charge total as getWorklogCostSQL but with no period column, so it yields one overall
	 * sum for the filtered range.
	 */
	public SelectQuery getTotalRevenueSQL(String type) throws Exception{

        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkLogMetaData"));

        Column col = Column.getColumn("WorkLogMetaData", "TOTAL_CHARGE").summation();
        sql.addSelectColumn(col);

        sql = setAccCri4WorklogMetadata(sql);

        sql = setFilterCriteria(type, "WorkLogMetaData", "DATE",sql);

        return sql;
		
	}

	/**
	 * Ranks technicians by total logged hours. Hours are SUM(BILLABLETIME + NONBILLABLETIME)
	 * divided by 1000*3600 = 3,600,000. For example, 7,200,000 + 1,800,000 gives 9,000,000, or 2.5
	 * hours. Rows are grouped by TECHNICIANID, sorted by hours in descending order and cut to
	 * Range(0, 10).
	 */
	public SelectQuery getTopTechSQL(String type) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkLogMetaData"));
        Column tech = Column.getColumn("WorkLogMetaData", "TECHNICIANID");
        sql.addSelectColumn(tech);
        
        Column c1 = Column.getColumn("WorkLogMetaData", "BILLABLETIME");
        Column c2 = Column.getColumn("WorkLogMetaData", "NONBILLABLETIME");
        Column col = Column.createOperation(Operation.operationType.ADD, c1, c2);
		// The addition is wrapped in SUM before the division, so each technician's hours are the
		// summed milliseconds divided once.
		col = Column.createFunction("SUM", new Object[]{col});
		col.setDataType("decimal");

		Column col1 = Column.createOperation(Operation.operationType.DIVIDE, col, new Double(1000*3600));
		col1.setDataType("decimal");
		sql.addSelectColumn(col1);

		SortColumn sc = new SortColumn(col1, false);
		sql.addSortColumn(sc);

        sql = setAccCri4WorklogMetadata(sql);

		sql = setFilterCriteria(type, "WorkLogMetaData", "DATE",sql);


		// The group-by clause is set here, after setFilterCriteria, and replaces any clause that
		// call might have added.
		ArrayList list = new ArrayList(1);
        list.add(tech);
        GroupByClause gbc = new GroupByClause(list);
        sql.setGroupByClause(gbc);

        com.adventnet.ds.query.Range range = new com.adventnet.ds.query.Range(0, 10);
        sql.setRange(range);
 
        return sql;
	}

	/**
	 * Billable and non-billable hours per technician as two columns, each a summed millisecond
	 * value over 3,600,000. Only the billable column is used for the descending sort, and the
	 * grouping and Range(0, 10) match getTopTechSQL.
	 */
	public SelectQuery getTechTimeSpentSQL(String type) throws Exception{

        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkLogMetaData"));
        Column tech = Column.getColumn("WorkLogMetaData", "TECHNICIANID");
        sql.addSelectColumn(tech);
        
        Column col = Column.createOperation(Operation.operationType.DIVIDE, Column.getColumn("WorkLogMetaData", "BILLABLETIME").summation(),new Double(1000*3600));
    	col.setDataType("decimal");
    	sql.addSelectColumn(col);
    	
    	SortColumn sc = new SortColumn(col, false);
		sql.addSortColumn(sc);

    	
    	Column col1 = Column.createOperation(Operation.operationType.DIVIDE, Column.getColumn("WorkLogMetaData", "NONBILLABLETIME").summation(),new Double(1000*3600));
    	col1.setDataType("decimal");
    	sql.addSelectColumn(col1);

         sql = setAccCri4WorklogMetadata(sql);

         sql = setFilterCriteria(type, "WorkLogMetaData", "DATE",sql);

         ArrayList list = new ArrayList(1);
        list.add(tech);
        GroupByClause gbc = new GroupByClause(list);
        sql.setGroupByClause(gbc);
        com.adventnet.ds.query.Range range = new com.adventnet.ds.query.Range(0, 10);
        sql.setRange(range);
        return sql;
	}

	/**
	 * Per-period hours recorded in ChargesTable.TIMESPENT for work orders, reached through
	 * WorkOrderToCharge. The rows are also split by WorkOrder.IS_CATALOG_TEMPLATE. No account
	 * criterion is applied here.
	 */
	public SelectQuery getReqSerTimeSpentSQL(String type) throws Exception {
		
		SelectQuery timespentSQL = new SelectQueryImpl(Table.getTable("WorkOrder"));
		
		timespentSQL = getSelectColumn(type, "WorkOrder", "CREATEDTIME", timespentSQL);
		
		Join join = new Join("WorkOrder", "WorkOrderToCharge", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
		timespentSQL.addJoin(join);
		
		Join join1 = new Join ("WorkOrderToCharge", "ChargesTable", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 1);
		timespentSQL.addJoin(join1);	
		
		Column serv = Column.createOperation(Operation.operationType.DIVIDE, Column.getColumn("ChargesTable", "TIMESPENT").summation(),
				new Double(1000*3600));
		serv.setDataType("decimal");
		timespentSQL.addSelectColumn(serv);
		
		Column temp = new Column("WorkOrder", "IS_CATALOG_TEMPLATE");
		
		timespentSQL.addSelectColumn(temp);
		timespentSQL = setFilterCriteria(type, "WorkOrder", "CREATEDTIME",timespentSQL);
		// The group-by clause left by the earlier inherited calls is read back without a null
		// check, so those calls must have set one. Its column list is cast to ArrayList and
		// extended with IS_CATALOG_TEMPLATE, which must be grouped because it is selected
		// unaggregated.
		GroupByClause gbc =  timespentSQL.getGroupByClause();
		ArrayList list = (ArrayList)gbc.getGroupByColumns();
		list.add(temp);
		timespentSQL.addGroupByColumns(list);
		// Renders the finished query through RelationalAPI and writes the SQL to the log at INFO
		// level on every call.
		logger.log(Level.INFO, "test query print {0}", RelationalAPI.getInstance().getSelectSQL(timespentSQL));
		return timespentSQL;
	}

	/**
	 * Ranks service categories by total logged hours, worked out the same way as in getTopTechSQL,
	 * and cuts the list to Range(0, 10). Rows with SERVICECATEGORYID 0 are excluded.
	 */
	public SelectQuery getTopServicesSQL(String type) throws Exception {

		SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkLogMetaData"));
        Column serId = Column.getColumn("WorkLogMetaData", "SERVICECATEGORYID");
        sql.addSelectColumn(serId);
        
        Column c1 = Column.getColumn("WorkLogMetaData", "BILLABLETIME");
        Column c2 = Column.getColumn("WorkLogMetaData", "NONBILLABLETIME");
        Column col = Column.createOperation(Operation.operationType.ADD, c1, c2);
		col = Column.createFunction("SUM", new Object[]{col});
		col.setDataType("decimal");

		Column col1 = Column.createOperation(Operation.operationType.DIVIDE, col, new Double(1000*3600));
		col1.setDataType("decimal");
		sql.addSelectColumn(col1);

		SortColumn sc = new SortColumn(col1, false);
		sql.addSortColumn(sc);

        MSPFactory.getAccountUtil().getThreadLocalAccount();
        Criteria cri = new Criteria(serId, 0, QueryConstants.NOT_EQUAL);

        // The category filter is set before setAccCri4WorklogMetadata, because that method ANDs
        // onto existing criteria. Setting it afterwards would overwrite the account limit.
        sql.setCriteria(cri);
        sql = setAccCri4WorklogMetadata(sql);
        sql = setFilterCriteria(type, "WorkLogMetaData", "DATE",sql);

        ArrayList list = new ArrayList(1);
        list.add(serId);
        GroupByClause gbc = new GroupByClause(list);
        sql.setGroupByClause(gbc);

        com.adventnet.ds.query.Range range = new com.adventnet.ds.query.Range(0, 10);
        sql.setRange(range);

        return sql;

}
		/**
		 * Returns raw SQL only when activeDBName is "postgres" and null for any other value. A
		 * null argument throws on equals. The query divides each technician's total charge by
		 * their total hours, using greatest(..., 1) so the divisor is at least 1. For example, 0.5
		 * hours still divides by 1. The window runs from the start of the month twelve months back
		 * up to the start of the current month, in epoch milliseconds, and keeps the top 10 rows.
		 */
		public String getCERSQL(String activeDBName) throws Exception{
		if(activeDBName.equals("postgres")){
		return "select technicianid,        "+
        "sum(total_charge)/greatest((sum(billabletime + nonbillabletime)/1000/60/60), 1) "+
        "from worklogmetadata "+
        "where date >= extract(epoch                       from date_trunc('month', NOW() - interval '12 month')) * 1000   and date < extract(epoch                      from date_trunc('month', NOW())) * 1000 group by 1 order by 2 desc limit 10;";
        }
        else{
			return null;
		}

	}

	/**
	 * Counts distinct active users in UserSiteMapping, joined to SDUser on USERID and filtered by
	 * STATUS "ACTIVE", and labels the count "Count". Account scoping joins AccountSiteMapping on
	 * SITEID under the same three-way rule as setAccCri4WorklogMetadata. The type argument does
	 * not affect the query.
	 */
	public SelectQuery getTechAssocSQL(String type) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
		sql.addJoin(new Join("UserSiteMapping","SDUser",new String[] {"USERID"},new String[] {"USERID"},2));
		Criteria cri = new Criteria( Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);

		Long accID = MSPFactory.getAccountUtil().getThreadLocalAccount();
		if (accID != null) {
			if (accID != 0) {
				sql.addJoin(new Join("UserSiteMapping", "AccountSiteMapping", new String[] { "SITEID" },
						new String[] { "SITEID" }, 2));
				cri = cri.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accID,
						QueryConstants.EQUAL));
			} else if (!userHasViewAll()) {

				Set accounts = MSPFactory.getAccountUtil().getAllAccounts(ServiceDeskUtil.getInstance().getUserId())
						.keySet();
				sql.addJoin(new Join("UserSiteMapping", "AccountSiteMapping", new String[] { "SITEID" },
						new String[] { "SITEID" }, 2));
				cri = cri.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accounts.toArray(),
						QueryConstants.IN));
			}
		}

		Column tech = Column.getColumn("UserSiteMapping", "USERID").distinct();
		tech = tech.count();
		tech.setColumnName("Count");
		sql.addSelectColumn(tech);
		// Criteria are set in one call after all branches, so the joins added above and the
		// accumulated conditions stay in step.
		sql.setCriteria(cri);
		return sql;
	}

	/**
	 * Per-period billable and non-billable hours from WorkLogMetaData, each a summed millisecond
	 * value divided by 3,600,000, with account and date limits applied in that order.
	 */
	public SelectQuery getTimeSpentSQL(String type) throws Exception {

		SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkLogMetaData"));

		sql = getSelectColumn(type, "WorkLogMetaData", "DATE", sql);

		Column col = Column.createOperation(Operation.operationType.DIVIDE,
				Column.getColumn("WorkLogMetaData", "BILLABLETIME").summation(), new Double(1000 * 3600));
		col.setDataType("decimal");
		sql.addSelectColumn(col);

		Column col1 = Column.createOperation(Operation.operationType.DIVIDE,
				Column.getColumn("WorkLogMetaData", "NONBILLABLETIME").summation(), new Double(1000 * 3600));
		col1.setDataType("decimal");
		sql.addSelectColumn(col1);
		sql = setAccCri4WorklogMetadata(sql);
		sql = setFilterCriteria(type, "WorkLogMetaData", "DATE", sql);

		return sql;
	}

	/**
	 * Total billed hours. WorkLogCharges is joined through WorklogToContract to BillingStatus and
	 * AccountContract, and only rows whose status name is "Billed" are kept. The account limit
	 * applies to AccountContract.ACCOUNTID, and the date filter is taken from
	 * ChargesTable.CREATEDTIME.
	 */
	public SelectQuery getBilledHoursSQL(String type) throws Exception{
		Long accountId = MSPFactory.getAccountUtil().getThreadLocalAccount();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkLogCharges"));
        sq.addJoin(new Join("WorkLogCharges", "ChargesTable", new String[]{"REQUESTCHARGEID"}, new String[]{"CHARGEID"}, 2));
        sq.addJoin(new Join("WorkLogCharges", "WorklogToContract", new String[]{"REQUESTCHARGEID"}, new String[]{"CHARGEID"}, 2));
        sq.addJoin(new Join("WorklogToContract", "BillingStatus", new String[]{"BILLINGSTATUS"}, new String[]{"BILLINGSTATUSID"}, 2));
		sq.addJoin(new Join("WorklogToContract", "AccountContract", new String[]{"CONTRACTID"}, new String[]{"CONTRACTID"}, 2));
		// The divisor here is the Integer 3,600,000 and the result is typed BIGINT, unlike the
		// Double divisor and decimal type of the other hour columns.
		Column col = Column.createOperation(Operation.operationType.DIVIDE, Column.getColumn("WorkLogCharges","TIMESPENT").summation(),new Integer(1000*3600));
		col.setDataType("BIGINT");
		sq.addSelectColumn(col);
		Criteria cri = new Criteria(Column.getColumn("BillingStatus","BILLINGSTATUSNAME"),"Billed",QueryConstants.EQUAL);
		if (accountId != null) {
			if (accountId != 0) {
				cri = cri.and(new Criteria(Column.getColumn("AccountContract","ACCOUNTID"),accountId, QueryConstants.EQUAL));
			} else if(!userHasViewAll()){
				Set accounts = MSPFactory.getAccountUtil().getAllAccounts(ServiceDeskUtil.getInstance().getUserId()).keySet();
				cri = cri.and(new Criteria(Column.getColumn("AccountContract","ACCOUNTID"),accounts.toArray(), QueryConstants.IN));
			}
		}
		
		sq.setCriteria(cri);
		sq = setFilterCriteria(type, "ChargesTable", "CREATEDTIME",sq);

		return sq;
	}

	/**
	 * Per-period sum of BillHistory.BILLAMOUNT using the usual account rule. Because setCriteria
	 * replaces rather than ANDs, a view-all user at account 0 ends up with null criteria at that
	 * point.
	 */
	public SelectQuery getRevenueSQL(String type) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("BillHistory"));

		sql = getSelectColumn(type, "BillHistory", "BILLDATE", sql);
		sql.addSelectColumn(Column.getColumn("BillHistory", "BILLAMOUNT").summation());

		Long accountId = MSPFactory.getAccountUtil().getThreadLocalAccount();
		if (accountId != null) {
			Criteria mspCrit = null;
			if (accountId != 0) {
				mspCrit = new Criteria(Column.getColumn("BillHistory", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
			} else if (!userHasViewAll()) {
				Set accounts = MSPFactory.getAccountUtil().getAllAccounts(ServiceDeskUtil.getInstance().getUserId())
						.keySet();
				mspCrit = new Criteria(Column.getColumn("BillHistory", "ACCOUNTID"), accounts.toArray(), QueryConstants.IN);
			}
			sql.setCriteria(mspCrit);
		}

		sql = setFilterCriteria(type, "BillHistory", "BILLDATE", sql);

		return sql;
	}

	/**
	 * Up to 12 bills for one contract, sorted by BILLID in descending order and bounded by
	 * Range(0, 12). The contract id is compared as the given String, and no account or date filter
	 * is added.
	 */
	public SelectQuery getContractRevenueSQL(String contract) throws Exception{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("BillHistory"));
		sq.addSelectColumn(Column.getColumn("BillHistory", "BILLDATE"));
		sq.addSelectColumn(Column.getColumn("BillHistory", "BILLAMOUNT"));
		sq.addSelectColumn(Column.getColumn("BillHistory", "BILLID"));
		Criteria crit = new Criteria(Column.getColumn("BillHistory", "CONTRACTID"), contract, QueryConstants.EQUAL);
		sq.setCriteria(crit);
		sq.addSortColumn(new SortColumn(Column.getColumn("BillHistory", "BILLID"), false));
		com.adventnet.ds.query.Range range = new com.adventnet.ds.query.Range(0, 12);
		sq.setRange(range);

		return sq;
	}

	/**
	 * One overall BILLAMOUNT total for the filtered period, using the same account handling as
	 * getRevenueSQL but with no period column.
	 */
	public SelectQuery getTotalContractRevenueSQL(String type) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("BillHistory"));
		sql.addSelectColumn(Column.getColumn("BillHistory", "BILLAMOUNT").summation());

		Long accountId = MSPFactory.getAccountUtil().getThreadLocalAccount();
		if (accountId != null) {
			Criteria mspCrit = null;
			if (accountId != 0) {
				mspCrit = new Criteria(Column.getColumn("BillHistory", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
			} else if (!userHasViewAll()) {
				Set accounts = MSPFactory.getAccountUtil().getAllAccounts(ServiceDeskUtil.getInstance().getUserId())
						.keySet();
				mspCrit = new Criteria(Column.getColumn("BillHistory", "ACCOUNTID"), accounts.toArray(), QueryConstants.IN);
			}
			sql.setCriteria(mspCrit);
		}

		sql = setFilterCriteria(type, "BillHistory", "BILLDATE",sql);

		return sql;
	}
	/**
	 * True when the user has the SDAdmin role, or when the Boolean stored under key "14" of the
	 * thread map is true. A missing thread map counts as false.
	 */
	public boolean userHasViewAll() throws Exception{
		HashMap resources=MSPThreadLocal.get();
		boolean viewall = false;
		if(resources != null){
			viewall = (Boolean)resources.get("14");
		}
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")||viewall){
			return true;
		}
		return false;
	}

	/**
	 * Narrows a survey query to responders in the thread's account. It joins the responder's
	 * SDUser, department and DepartmentDefinition, then matches AccountSiteMapping on the
	 * department's SITEID. Joins are added only in the two restricting branches, so view-all users
	 * keep the query unjoined. The new criterion is ANDed onto existing criteria. Any exception is
	 * logged and the query is returned as far as it was built.
	 */
	public SelectQuery setAccountCriCSAT(SelectQuery sq) {
		try {
			Long accID = MSPFactory.getAccountUtil().getThreadLocalAccount();
			if (accID != null) {
				Criteria mspCrit = null;
				if (accID != 0) {
					sq.addJoin(new Join("Survey_Response_Main", "SDUser", new String[] { "USERID" },
							new String[] { "USERID" }, 2));
					sq.addJoin(new Join("SDUser", "UserDepartment", new String[] { "USERID" },
							new String[] { "USERID" }, 2));
					sq.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[] { "DEPTID" },
							new String[] { "DEPTID" }, 2));
					sq.addJoin(new Join("SDUser", "UserSiteMapping", new String[] { "USERID" }, new String[] { "USERID" },
							1));
					sq.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[] { "SITEID" },
							new String[] { "SITEID" }, 2));
					mspCrit = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accID, QueryConstants.EQUAL);
				} else if (!userHasViewAll()) {
					sq.addJoin(new Join("Survey_Response_Main", "SDUser", new String[] { "USERID" },
							new String[] { "USERID" }, 2));
					sq.addJoin(new Join("SDUser", "UserDepartment", new String[] { "USERID" },
							new String[] { "USERID" }, 2));
					sq.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[] { "DEPTID" },
							new String[] { "DEPTID" }, 2));
					sq.addJoin(new Join("SDUser", "UserSiteMapping", new String[] { "USERID" }, new String[] { "USERID" },
							1));
					sq.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[] { "SITEID" },
							new String[] { "SITEID" }, 2));

					Set accounts = MSPFactory.getAccountUtil().getAllAccounts(ServiceDeskUtil.getInstance().getUserId())
							.keySet();
					mspCrit = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accounts.toArray(),
							QueryConstants.IN);
				}

				Criteria cri = sq.getCriteria();
				if (mspCrit != null) {
					if (cri != null) {
						cri = cri.and(mspCrit);
					} else {
						cri = mspCrit;
					}
					sq.setCriteria(cri);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception during applying account crit {0}",e.getMessage());
			e.printStackTrace();
		}

		return sq;
	}

	/**
	 * Per-period ticket counts split by StatusDefinition.ISPENDING. WorkOrderStates and
	 * StatusDefinition are joined to reach the pending flag. The flag is added to the group-by
	 * that the inherited calls set up, the same way as in getReqSerTimeSpentSQL.
	 */
	public SelectQuery getTicketsFlowSQL(String type) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		query = getSelectColumn(type, "WorkOrder", "CREATEDTIME", query);
		Column col = new Column("WorkOrder", "WORKORDERID");
		col = col.count();
		col.setColumnName("Count");
		query.addSelectColumn(col);
		Column status = new Column("StatusDefinition", "ISPENDING");
		query.addSelectColumn(status);
		query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},2));
		query.addJoin(new Join("WorkOrderStates", "StatusDefinition", new String[]{"STATUSID"},new String[]{"STATUSID"},2));
		query = setFilterCriteria(type,"WorkOrder","CREATEDTIME",query);
		GroupByClause gbc =  query.getGroupByClause();
		ArrayList list = (ArrayList)gbc.getGroupByColumns();
		list.add(status);
		query.addGroupByColumns(list);

		return query;
	}

	/**
	 * Counts work orders whose status is not pending, created within the filtered period, with no
	 * period column and no account criterion.
	 */
	public SelectQuery getTotalTicketsSQL(String type) throws Exception {

		SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
		Column col = new Column("WorkOrder", "WORKORDERID");
		col = col.count();
		col.setColumnName("Count");
		sql.addSelectColumn(col);
		sql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},2));
		sql.addJoin(new Join("WorkOrderStates", "StatusDefinition", new String[]{"STATUSID"},new String[]{"STATUSID"},2));
		sql.setCriteria(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"),false,QueryConstants.EQUAL));

		sql = setFilterCriteria(type,"WorkOrder","CREATEDTIME",sql);

		return sql;
	}

	/**
	 * Average survey RESULT, counting only values from 0 to 100 inclusive. The date filter on
	 * RESPONSETIME comes before setAccountCriCSAT, which ANDs the account limit onto it.
	 */
	public SelectQuery getCSATTotalSQL(String type) throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("Survey_Response_Main"));
		Join joinMap = new Join("Survey_Response_Main", "SurveyResponseRequestMapping", new String[] {"RESPONSEID"},
				new String[] {"RESPONSEID"}, 1);
		sq.addJoin(joinMap);
		Criteria c1 = new Criteria(new Column("Survey_Response_Main", "RESULT"), 0, QueryConstants.GREATER_EQUAL);
		c1 = c1.and(new Criteria(new Column("Survey_Response_Main", "RESULT"), 100, QueryConstants.LESS_EQUAL));

		sq.setCriteria(c1);
		Column col1 = Column.getColumn("Survey_Response_Main", "RESULT").average();
		sq.addSelectColumn(col1);
		sq = setFilterCriteria(type, "Survey_Response_Main", "RESPONSETIME",sq);
		sq = setAccountCriCSAT(sq);
		return sq;
	}

	/**
	 * Counts Resources rows whose ResourceType TYPE is "Asset", whose ComponentType is visible and
	 * whose ResourceCategory CATEGORY is "IT". It takes no period and adds no account limit. The
	 * count column is named, aliased and table-aliased as "Count" under Resources.
	 */
	public SelectQuery getAssetsManagedSQL() throws Exception {
		
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ComponentType"));
		
		final String[] resourceTypeId = {"RESOURCETYPEID"};
		final Join join_resourceType = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, 2);
		sql.addJoin(join_resourceType);
		
		final String[] resourceCategoryId = {"RESOURCECATEGORYID"};
		final Join join_resourceCategory = new Join("ComponentType", "ResourceCategory", resourceCategoryId, resourceCategoryId, 1);
		sql.addJoin(join_resourceCategory);
		
		final String[] compTypeId = {"COMPONENTTYPEID"};
		final Join join_compType = new Join("ComponentType", "ComponentDefinition", compTypeId, compTypeId, 2);
		sql.addJoin(join_compType);
		
		final String[] componentId = {"COMPONENTID"};
		final Join join_CompDef = new Join("ComponentDefinition", "Resources", componentId, componentId, 2);
		sql.addJoin(join_CompDef);
		
		Column c = Column.getColumn("Resources", "RESOURCEID");
	    c = c.count();
		c.setColumnName("Count");
	    c.setColumnAlias("Count");
	    c.setTableAlias("Resources");
		sql.addSelectColumn(c);
		
		Criteria criteria = new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset", QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ComponentType", "ISVISIBLE"), true, QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("ResourceCategory", "CATEGORY"), "IT", QueryConstants.EQUAL));
		sql.setCriteria(criteria);
		return sql;
	}

	/**
	 * Per-period counts of work orders that are not pending and have a non-null SLAID, split by
	 * WorkOrderStates.ISOVERDUE. ISOVERDUE is added to the inherited group-by. HdSelectQueryUtil
	 * then modifies the query in place, and its return value is not used.
	 */
	public SelectQuery getSLARequestSql(String type) throws Exception {
		
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		query = getSelectColumn(type, "WorkOrder", "CREATEDTIME", query);
		Column col = new Column("WorkOrder", "WORKORDERID");
		col = col.count();
		col.setColumnName("Count");
		query.addSelectColumn(col);
		Column due = new Column("WorkOrderStates", "ISOVERDUE");
		query.addSelectColumn(due);
		query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},2));
		query.addJoin(new Join("WorkOrderStates", "StatusDefinition", new String[]{"STATUSID"},new String[]{"STATUSID"},2));
		Criteria ct1 = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"),false,QueryConstants.EQUAL);
		ct1 = ct1.and(new Criteria(Column.getColumn("WorkOrder", "SLAID"),null,QueryConstants.NOT_EQUAL));
		query.setCriteria(ct1);

		query = setFilterCriteria(type,"WorkOrder","CREATEDTIME",query);

		GroupByClause gbc =  query.getGroupByClause();
		ArrayList list = (ArrayList)gbc.getGroupByColumns();
		list.add(due);
		query.addGroupByColumns(list);
		HdSelectQueryUtil.getInstance().modifyDashBoardSQLForRequest(query);
		return query;
	}

	/**
	 * Average survey result per owner from WorkOrderStates.OWNERID, restricted to results from 0
	 * to 100. The query is date- and account-filtered, grouped by owner, sorted by average in
	 * descending order and cut to Range(0, 10).
	 */
	public SelectQuery getCSATTechSQL(String type) throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("Survey_Response_Main"));
		Join joinMap = new Join("Survey_Response_Main", "SurveyResponseRequestMapping", new String[] {"RESPONSEID"},
				new String[] {"RESPONSEID"}, 1);
		sq.addJoin(joinMap);
		Criteria c1 = new Criteria(new Column("Survey_Response_Main", "RESULT"), 0, QueryConstants.GREATER_EQUAL);
		c1 = c1.and(new Criteria(new Column("Survey_Response_Main", "RESULT"), 100, QueryConstants.LESS_EQUAL));

		sq.setCriteria(c1);
		
		Column col = new Column("WorkOrderStates", "OWNERID");
		sq.addSelectColumn(col);

		Column col1 = Column.getColumn("Survey_Response_Main", "RESULT").average();
		sq.addSelectColumn(col1);

		Join join1 = new Join ("SurveyResponseRequestMapping", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
		sq.addJoin(join1);
		sq = setFilterCriteria(type, "Survey_Response_Main", "RESPONSETIME",sq);
		sq = setAccountCriCSAT(sq);

		SortColumn sc = new SortColumn(col1, false);
		sq.addSortColumn(sc);

		ArrayList list = new ArrayList(1);
		list.add(col);
		GroupByClause gbc = new GroupByClause(list);
		// The group-by is set after setAccountCriCSAT has added its joins, and replaces any clause
		// set by the earlier calls.
		sq.setGroupByClause(gbc);

		com.adventnet.ds.query.Range range = new com.adventnet.ds.query.Range(0, 10);
		sq.setRange(range);		
		
		return sq;
	}	
	
}
