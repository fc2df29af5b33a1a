/*
 * Adds MSP account handling to the Office 365 setup logic inherited from O365Util. Saving a
 * "domain" entity runs the parent save with the thread-local account switched to the MSP
 * organization, then puts the caller's account back. After the parent's discovery update,
 * getO365DomainAccountsSQL lists domain/account pairs that have no SharedDomainAccMapping row yet.
 * updateO365DiscoveryData groups those pairs by domain and inserts them through
 * checkAndAddSharedDomainAccMapping. The account switch and its lookup both go through key "1" of
 * the map held by MSPThreadLocal.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPO365Util extends O365Util {

	private static final Logger LOGGER = Logger.getLogger(MSPO365Util.class.getName());
	/**
	 * A single shared instance is created eagerly and handed out by getInstance, and the class
	 * keeps no per-call fields.
	 */
	private static final MSPO365Util O365_UTIL = new MSPO365Util();

	public static MSPO365Util getInstance() {
		return O365_UTIL;
	}

	@Override
	public JSONObject saveO365Details(String entityName, JSONObject jsonDetail, String operation, Long id) throws Exception {
		if ("domain".equals(entityName)) {
			// The current account is captured before the switch so that the save below runs under
			// the MSP organization and the caller's account can then be restored.
			String threadLocalAccountID = getThreadLocalAccount();
			setThreadLocalAccount(AccountUtil.getInstance().getMSPOrganization().toString());
			JSONObject returnJSON = super.saveO365Details(entityName, jsonDetail, operation, id);
			setThreadLocalAccount(threadLocalAccountID);
			return returnJSON;
		} else {
			return super.saveO365Details(entityName, jsonDetail, operation, id);
		}
	}

	/**
	 * Joins SDUser to RequesterAccountMapping on USERID, so that a user query can reach each
	 * user's requester account.
	 */
	protected void modifyUserSelectQueryForMSP(SelectQuery sql) {
		sql.addJoin(new Join("SDUser", "RequesterAccountMapping", new String[] { "USERID" }, new String[] { "USERID" }, 1));
	}

	/**
	 * Builds one row per distinct domain/account pair, where the account is that of an Office 365
	 * user in a domain owned by the MSP organization.
	 */
	protected SelectQuery getO365DomainAccountsSQL() throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365AccountDomain"));
		selectQuery.addJoin(new Join("O365AccountDomain", "O365Users", new String[]{"ID"}, new String[]{"DOMAINID"}, 1)); // NO I18N

		// requester accounts table joined with O365Users.
		selectQuery.addJoin(new Join("O365Users", "RequesterAccountMapping", new String[]{"USERID"}, new String[]{"USERID"}, 1)); // NO I18N

		// DomainAccountMapping is matched against the MSP organization id in the criteria below,
		// which limits the result to domains owned by that organization.
		selectQuery.addJoin(new Join("O365AccountDomain", "DomainAccountMapping", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, 1)); // NO I18N

		// adding new join to shared domain table that maps the domainID and accountID(Multiple MSP customers per domain)
		Column domainIDCol = Column.getColumn("O365AccountDomain", "DOMAINID");		// NO I18N
		Column accountIDCol = Column.getColumn("RequesterAccountMapping", "ACCOUNTID");	// NO I18N

		// The shared-domain join compares both the domain and the account, so it finds a row only
		// when that exact pair is already mapped.
		Criteria joinCri = new Criteria(domainIDCol, Column.getColumn("SharedDomainAccMapping", "DOMAINID"), 0);	// NO I18N
		joinCri = joinCri.and(new Criteria(accountIDCol, Column.getColumn("SharedDomainAccMapping", "ACCOUNTID"), 0));	// NO I18N
		selectQuery.addJoin(new Join("O365AccountDomain", "SharedDomainAccMapping", joinCri, 1));	// NO I18N
		// added new join to shared domain table

		Criteria criteria = new Criteria(Column.getColumn("DomainAccountMapping", "ACCOUNTID"), AccountUtil.getInstance().getMSPOrganization(), 0);
		// only domain/account pairs that are not yet mapped
		selectQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("SharedDomainAccMapping","MAPPINGID"),null,0)));

		// Only the two id columns are selected, and the GROUP BY on them folds many users of one
		// account in one domain into a single row.
		selectQuery.addSelectColumn(domainIDCol);
		selectQuery.addSelectColumn(accountIDCol);

		ArrayList<Column> groupByColumns = new ArrayList<>();
		groupByColumns.add(domainIDCol);
		groupByColumns.add(accountIDCol);

		selectQuery.setGroupByClause(new GroupByClause(groupByColumns));
		// Sorting by domain matters because updateO365DiscoveryData detects a new domain only when
		// the id changes from one row to the next.
		selectQuery.addSortColumn(new SortColumn(domainIDCol, true));

		MDHSettings.getInstance().updateHelpdeskCriteria(selectQuery);

		return selectQuery;
	}

	@Override
	public void updateO365DiscoveryData(Long accountId, JSONObject jsonObject) throws Exception {
		super.updateO365DiscoveryData(accountId, jsonObject);

		// Rows arrive sorted by domain, so accounts are gathered until the domain id changes and
		// are then flushed; e.g. rows (10,5), (10,7), (12,5) flush domain 10 with [5,7] when 12 is
		// read, and the flush after the loop sends 12 with [5]; with no rows at all, the final
		// flush gets an empty list and returns at once.
		SDQueryExecutor.execQuery(getO365DomainAccountsSQL(), ds -> {
			Long prevDomainId = null;
			ArrayList<Long> prevDomainAccounts = new ArrayList<>();

			while(ds.next()) {
				Long domainIdL = ds.getAsLong("DOMAINID");
				Long accountIdL = ds.getAsLong("ACCOUNTID");
				if (prevDomainId != null && !domainIdL.equals(prevDomainId)) {
					//checking and adding shared domain mappings
					checkAndAddSharedDomainAccMapping(prevDomainId, prevDomainAccounts);
					// Clearing after each flush keeps one domain's accounts out of the next
					// domain's batch.
					prevDomainAccounts.clear();
				}
				prevDomainId = domainIdL;
				// An account id of 0 is not collected; a null id passes this check and is dropped
				// later by the nonNull filter.
				if(!Long.valueOf(0L).equals(accountIdL)) {
					prevDomainAccounts.add(accountIdL);
				}
			}
			//checking and adding shared domain mappings
			checkAndAddSharedDomainAccMapping(prevDomainId, prevDomainAccounts);
			return null;
		});
	}

	/**
	 * Builds one DataObject with a SharedDomainAccMapping row for each non-null account and writes
	 * it in a single add, so an empty list writes nothing; any failure is rethrown unchecked and
	 * so leaves the query callback.
	 */
	private void checkAndAddSharedDomainAccMapping(Long domainID, List<Long> accountIds) {
		try {
			LOGGER.log(Level.INFO, "checkAndAddSharedDomainAccMapping invoked for domainID: {0}, accountIds: {1}", new Object[]{domainID, accountIds.toString()});
			if(accountIds.isEmpty()) {
				LOGGER.log(Level.INFO, "returning from checkAndAddSharedDomainAccMapping since accountIds is empty");
				return;
			}
			DataAccessUtil dataAccessUtil = DataAccessUtil.getInstance();
			DataObject sharedDomainDataObj = dataAccessUtil.constructDataObject();

			//checking and adding shared domain mappings
				accountIds.stream().filter(Objects::nonNull).forEach(accountId -> {
					try {
						Row row = new Row("SharedDomainAccMapping");
						row.set("DOMAINID", domainID);
						row.set("ACCOUNTID", accountId);
						sharedDomainDataObj.addRow(row);
					} catch (DataAccessException e) {
						// The checked DataAccessException cannot escape the lambda, so it is
						// wrapped here and caught again by the outer handler.
						throw new RuntimeException(e);
					}
				});
			dataAccessUtil.add(sharedDomainDataObj);
			LOGGER.log(Level.INFO, "sharedDomainDataObj : {0}", sharedDomainDataObj);
		} catch (Exception e){
			throw new RuntimeException(e);
		}
	}

	// "1" is the account id key in the MSP thread local map
	private void setThreadLocalAccount(String accountID) {
		// The map is read, changed and set back, so the new account id replaces only key "1".
		HashMap threadLocalMap = MSPThreadLocal.get();
		threadLocalMap.put("1", accountID);
		MSPThreadLocal.set(threadLocalMap);
	}

	private String getThreadLocalAccount() {
		return ((String) MSPThreadLocal.get().get("1"));
	}
}
