/*
 * Limits software and workstation list queries to one MSP account. getModifiedSQL takes the base
 * query and finds the account from a cookie or the thread-local. If the thread-local holds the
 * all-accounts marker, it pins the user's first account into the thread-local and the session. It
 * then joins through AccountSiteMapping and ANDs an account filter. When no positive siteId
 * parameter is sent, getModifiedSQLForOrg joins a derived query from getSoftwareSQL and uses its
 * account-wide totals for PURCHASED, ALLOCATED and AVAILABLE.
 */
package com.adventnet.servicedesk.common.listview;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class MSPCommonListPreProcessor extends CommonListPreProcessor{

	@Override
	public SelectQuery getModifiedSQL(SelectQuery query) throws Exception {
		SelectQuery sql = super.getModifiedSQL(query);
		HttpServletRequest request = this.getServletRequest();
		// The cookie wins, and the thread-local is consulted only when the cookie is absent.
		String accountId = CommonAssetUtil.getInstance().getCookieValue(request, "persistentaccountid");
		if (accountId == null) {
			HashMap resources = MSPThreadLocal.get();
			// With all accounts selected, the first key of the user's account map becomes the
			// working account. It is written under key "1" of the thread-local map and kept in the
			// session for later requests. An empty map makes next() throw.
			if(MSPThreadLocal.getAccountId().equals(AccountUtil.ALL_ACCOUNTS_LONG)){
				Map allAccounts = AccountUtil.getInstance()
						.getAllAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId());
				Long thAccId = ((Long) allAccounts.keySet().iterator().next());
				resources.put("1", "" + thAccId);
				MSPThreadLocal.set(resources);
	            getServletRequest().getSession().setAttribute("persistentAccountId", "" + thAccId);
			}
			accountId = MSPThreadLocal.getAccountId().toString();
		}
		// An account id of "0" means no account filter, and the base query is returned unchanged.
		if (accountId != null && !accountId.equals("0")) {

			if("workstationList".equals(getViewName())){
				// The table list is matched against the text of its toString. The workstation view
				// gets the account join only when ResourceLocation is already present.
				if(sql.getTableList().toString().contains("ResourceLocation")){
					Join join_acc = new Join("ResourceLocation", "AccountSiteMapping", new String[] { "SITEID" },
							new String[] { "SITEID" }, 2);
					sql.addJoin(join_acc);
				}
			}else{
				// SWComplianceBySite must be in the query before its SITEID can be linked to
				// AccountSiteMapping.
				if(!sql.getTableList().toString().contains("SWComplianceBySite")){
					Join join_acc = new Join("SoftwareList", "SWComplianceBySite", new String[] { "SOFTWAREID" },
						new String[] { "SOFTWAREID" }, 2);
					sql.addJoin(join_acc);
					
				}
				Join join_acc1 = new Join("SWComplianceBySite", "AccountSiteMapping", new String[] { "SITEID" },
						new String[] { "SITEID" }, 2);
				sql.addJoin(join_acc1);
			}
			Criteria accountCriteria = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId,
					0);
			Criteria old_criteria = sql.getCriteria();
			// The account filter is ANDed onto any existing criteria, so the base filters still
			// apply.
			if (old_criteria != null) {
				accountCriteria = old_criteria.and(accountCriteria);
			}
			sql.setCriteria(accountCriteria);
			
			Long siteId=null;
			
			// A missing siteId becomes 0, and any value below 1 is treated as organisation-wide; a
			// non-numeric value throws NumberFormatException.
			if (getServletRequest().getParameter("siteId") != null) {
				siteId = Long.valueOf(getServletRequest().getParameter("siteId").toString());
			}else{
				siteId = 0L;
			}
			if (siteId < 1L) {
	    		 sql = getModifiedSQLForOrg(sql);
	    	}
		}
		return sql;
	}
	
	/**
	 * Replaces per-site license figures with account-wide ones. It joins the getSoftwareSQL query
	 * as the derived table "temp" on SOFTWAREID, but only when SWComplianceBySite is already in
	 * the query.
	 */
	private SelectQuery getModifiedSQLForOrg(SelectQuery sql) throws Exception {
		SelectQuery derivedTableQuery = getSoftwareSQL();

		if (sql.getTableList().contains(Table.getTable("SWComplianceBySite"))) {
			Join join = new Join(Table.getTable("SWComplianceBySite"), new DerivedTable("temp", derivedTableQuery),
					new String[] { "SOFTWAREID" }, new String[] { "SOFTWAREID" }, 1);
			sql.addJoin(join);
		}
		List colsList = sql.getSelectColumns();
		Iterator itr = colsList.iterator();
		int index=0;
		while (itr.hasNext()) {
			
			Column c=(Column) itr.next();
			// Each matching column is swapped at the same index for MAX of temp's column with the
			// same alias. Because temp has one row per software, MAX gives that row's value.
			if (c.getColumnAlias().equals("PURCHASED")) {
				sql.removeSelectColumn(c);
				Column tempC_purchased = Column.getColumn("temp", "PURCHASED").maximum();
				tempC_purchased.setColumnAlias("PURCHASED");
				sql.addSelectColumn(tempC_purchased,index);

			}
			if (c.getColumnAlias().equals("ALLOCATED")) {
				sql.removeSelectColumn(c);
				Column tempC_allocated = Column.getColumn("temp", "ALLOCATED").maximum();
				tempC_allocated.setColumnAlias("ALLOCATED");
				sql.addSelectColumn(tempC_allocated,index);
			}
			if (c.getColumnAlias().equals("AVAILABLE")) {
				sql.removeSelectColumn(c);
				Column tempC_available = Column.getColumn("temp", "AVAILABLE").maximum();
				tempC_available.setColumnAlias("AVAILABLE");
				sql.addSelectColumn(tempC_available,index);
			}
			// index follows each column's position, so the replacement keeps the original column
			// order.
			index++;
		}
		return sql;
	}
	
	/**
	 * Builds the derived query: one row per software with the sums of INSTALLATIONSCOUNT
	 * (PURCHASED), ALLOCATED, and INSTALLATIONSCOUNT minus ALLOCATED (AVAILABLE). For example,
	 * licenses of 10/4 and 5/5 give PURCHASED 15, ALLOCATED 9 and AVAILABLE 6.
	 */
	private SelectQuery getSoftwareSQL() throws Exception {
		SelectQuery cds = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
		String[] componentId = { "COMPONENTID" };
		Join resources = new Join("ComponentDefinitionSoftware", "Resources", componentId, componentId, 1);
		cds.addJoin(resources);
		String[] resourceId = { "RESOURCEID" };
		Join softwareLicenses = new Join("Resources", "SoftwareLicenses", resourceId, resourceId, 1);
		cds.addJoin(softwareLicenses);
		String[] licenseTypeId = { "LICENSETYPEID" };
		Join licenseType = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licenseTypeId, licenseTypeId,
				1);
		cds.addJoin(licenseType);
		String[] trackById = { "TRACKBYID" };
		Join trackBy = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackById, trackById,
				1);
		cds.addJoin(trackBy);

		// This join brings in SWLicenseAccountMapping, which the ACCOUNTID criterion below needs.
		Join join_acc = new Join("SoftwareLicenses", "SWLicenseAccountMapping", resourceId, resourceId,
				2);
		cds.addJoin(join_acc);

		Column tempC = Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID").maximum();
		tempC.setColumnAlias("SOFTWAREID");
		cds.addSelectColumn(tempC);
		tempC = Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT").summation();
		tempC.setColumnAlias("PURCHASED");
		cds.addSelectColumn(tempC);
		tempC = Column.getColumn("SoftwareLicenses", "ALLOCATED").summation();
		tempC.setColumnAlias("ALLOCATED");
		cds.addSelectColumn(tempC);
		Column c1 = Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT");
		Column c2 = Column.getColumn("SoftwareLicenses", "ALLOCATED");
		Column c = Column.createOperation(Operation.operationType.SUBTRACT, c1, c2);
		// BIGINT is set on the subtraction and again on the SUM wrapped around it, so both results
		// are typed BIGINT.
		c.setDataType("BIGINT");
		c = Column.createFunction("SUM", new Object[] { c });
		c.setDataType("BIGINT");
		c.setColumnAlias("AVAILABLE");
		cds.addSelectColumn(c);

		// The tracking type is checked against Workstation and User, and the license status
		// against the Disposed status id.
		Criteria cri = new Criteria(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"),
				new String[] { "Workstation", "User" }, 8);

		cri = cri.and(Column.getColumn("SoftwareLicenses", "STATUSID"),
				CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"), 1);
		
		// A license qualifies if it is upgrade-only (upgrade true, downgrade false) or plain (both
		// false). Any license flagged as downgrade matches neither.
		Criteria cri1 = new Criteria(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"), Boolean.TRUE, 0);
		cri1=cri1.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), Boolean.FALSE, 0);

		Criteria cri2 = new Criteria(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"), Boolean.FALSE, 0);
		cri2 = cri2.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), Boolean.FALSE, 0);
		
		cri1 = cri1.or(cri2);
		cri= cri.and(cri1);
		
		
		// The account is read from the thread-local, so this must run after getModifiedSQL may
		// have pinned one there.
		cri = cri.and(Column.getColumn("SWLicenseAccountMapping", "ACCOUNTID"), MSPThreadLocal.getAccountId().toString(),
				0);

		cds.setCriteria(cri);

		// Grouping by SOFTWAREID gives one row per software; the MAX on SOFTWAREID just returns
		// that id.
		ArrayList list = new ArrayList(1);
		list.add(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"));
		GroupByClause gbc = new GroupByClause(list);
		cds.setGroupByClause(gbc);
		return cds;
	}
	

}
