/*
 * Gathers the data the v1 admin API returns: accounts, sites, technician groups, users, the
 * category tree and contracts. It reads them through DBUtilities, AccountUtil and ServiceDeskUtil
 * and shapes them into maps, lists and trees that MSPAPIFormatUtil renders. Most lists are scoped
 * to the user signed in per ServiceDeskUtil. An account id of 0 or null stands for every account
 * of that user, and a site id of 0 (and in some lists -1) stands for any site. Records are
 * LinkedHashMaps, so fields come out in the order they are put. One shared instance is created
 * lazily.
 */
package com.calvodex.mspdesk.mspapi.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPAGMappingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.TreeNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * The data of the v1 admin API (accounts, sites, technician groups, technicians, requesters,
 * the category model, active contracts), read from the database for the current user.
 */
public class MSPAPIAdminUtil {

	private static MSPAPIAdminUtil adminUtil = null;

	protected MSPAPIAdminUtil() {
	}

	public synchronized static MSPAPIAdminUtil getInstance() {
		if (adminUtil == null) {
			adminUtil = new MSPAPIAdminUtil();
		}
		return adminUtil;
	}

	/**
	 * Shorthand for an equality criterion on one column; every filter in this class is built from
	 * it.
	 */
	private static Criteria eq(String table, String column, Object value) {
		return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
	}

	/** Whether the current user sees every account. */
	public boolean canUserViewAll() throws Exception {
		return canUserViewAll(ServiceDeskUtil.getInstance().getUserId());
	}

	/** Whether the user sees every account: SDAdmin, or a user mapped to all the accounts. */
	public boolean canUserViewAll(Long userId) throws Exception {
		if (userId == null) {
			return false;
		}
		// SDAdmin users return early, so the account lists are never read for them.
		if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
			return true;
		}
		// containsAll of an empty key set is true, so when no accounts exist any non-admin user
		// with a non-null id sees all.
		return AccountUtil.getInstance().getUserAccounts(userId).containsAll(AccountUtil.getInstance().getAllAccounts(true).keySet());
	}

	/** Admin lists other than accounts and sites are for technicians. */
	public boolean isUserPermitted(Long userId) throws Exception {
		// Any user type other than Requester is permitted, including a null type.
		return userId != null && !"Requester".equals(ServiceDeskUtil.getInstance().getUserType(userId));
	}

	public Vector getAccountDetailsInVector(boolean withSites) throws Exception {
		// Null query, offset 0 and limit -1 return every account of the current user.
		return getAccountDetailsInVector(null, 0, -1, withSites);
	}

	/** The user's accounts whose name holds the query (any case), from..from+limit (limit -1: all). */
	public Vector getAccountDetailsInVector(String query, int from, int limit, boolean withSites) throws Exception {
		Vector accounts = new Vector();
		// The map is keyed by account id, and its values are read as the names to match.
		Map userAccounts = AccountUtil.getInstance().getAllAccounts(ServiceDeskUtil.getInstance().getUserId());
		int index = 0;
		for (Object key : userAccounts.keySet()) {
			String name = String.valueOf(userAccounts.get(key));
			// Filtering comes before paging, so from counts matching accounts only.
			if (query != null && !name.toLowerCase().contains(query.toLowerCase())) {
				continue;
			}
			// index counts matches and skips the first from of them. For example, with from 2 and
			// limit 3 over five matches A to E, A and B are skipped and C, D, E are returned.
			if (index++ < from) {
				continue;
			}
			// The cap is checked before each add, so limit 0 gives an empty list and any negative
			// limit means no cap.
			if (limit >= 0 && accounts.size() >= limit) {
				break;
			}
			// Only the inner details map goes into the list, not the map that wraps it.
			accounts.add(getAccountDetailsInMap((Long) key, withSites).get("Account Details"));
		}
		return accounts;
	}

	/** {"Account Details": the account's fields, with its sites when withSites}. */
	public HashMap getAccountDetailsInMap(Long accountId, boolean withSites) throws Exception {
		// A LinkedHashMap held as a HashMap keeps the field order for the output.
		HashMap details = new LinkedHashMap();
		DataObject accountDO = AccountUtil.getInstance().getAccountDetails(accountId);
		// Without an AccountDefinition row the details stay empty, but they are still wrapped and
		// returned.
		if (accountDO.containsTable("AccountDefinition")) {
			Row account = accountDO.getFirstRow("AccountDefinition");
			details.put("accountid", String.valueOf(accountId));
			details.put("accountname", account.get("ORG_NAME"));
			if (accountDO.containsTable("SDOrganization")) {
				details.put("description", accountDO.getFirstRow("SDOrganization").get("DESCRIPTION"));
			}
			details.put("supportmailaddress", account.get("SUPPORT_EMAIL"));
			details.put("sendername", account.get("SENDERNAME"));
			details.put("loginurl", account.get("LOGIN_URI"));
			details.put("loginweburl", account.get("LOGIN_WEBURI"));
			// INACTIVE true marks the account archived; false or null reads as active.
			details.put("status", Boolean.TRUE.equals(account.get("INACTIVE")) ? MSPSDPAPIConstants.ACCOUNT_ARCHIVED : MSPSDPAPIConstants.ACCOUNT_ACTIVE);
			if (withSites) {
				ArrayList sites = new ArrayList();
				// Sites are listed in the order of the returned map, with their ids as strings.
				Map sitesMap = AccountUtil.getInstance().getSitesForAccount(accountId);
				for (Object siteId : sitesMap.keySet()) {
					HashMap site = new LinkedHashMap();
					site.put("siteid", String.valueOf(siteId));
					site.put("sitename", sitesMap.get(siteId));
					sites.add(site);
				}
				details.put("sites", sites);
			}
		}
		HashMap result = new HashMap();
		result.put("Account Details", details);
		return result;
	}

	/** The account's contact rows (SDOrganization and AccountDefinition). */
	public DataObject getAccountContactDetails(Long accountId, Long userId) throws Exception {
		// An account outside the user's accounts gives an empty data object, not an error, so
		// callers find no rows.
		if (!AccountUtil.getInstance().getUserAccounts(userId).contains(accountId)) {
			return DataAccessUtil.getInstance().constructDataObject();
		}
		return AccountUtil.getInstance().getAccountDetails(accountId);
	}

	public AccountBasedMap getSitesForAccount(Long accountId, Long userId) throws Exception {
		return MSPAPIUtil.getInstance().getSitesForAccount(accountId, userId);
	}

	/** Technician groups of the site, by id and name. */
	public Map getQueues(Long siteId) throws Exception {
		// Deleted groups are left out; the result is keyed by QUEUEID with QUEUENAME as values.
		Criteria criteria = eq("QueueDefinition", "SITEID", siteId).and(eq("QueueDefinition", "ISDELETED", Boolean.FALSE));
		return DBUtilities.getInstance().getKeyValueListAsHashtable("QueueDefinition", criteria, "QUEUEID", "QUEUENAME");
	}

	private List<Long> getTechnicianIds(String groupId, String siteId, String accountId) throws Exception {
		// A group id takes precedence: its members come straight from Queue_Technician, and the
		// site and account are ignored.
		if (groupId != null) {
			return new ArrayList<Long>(DBUtilities.getInstance().getResultVector("Queue_Technician", eq("Queue_Technician", "QUEUEID", Long.valueOf(groupId)), "TECHNICIANID"));
		}
		Long[] accounts;
		// An account that is null or "0" widens to every account of the signed-in user.
		if (accountId == null || "0".equals(accountId)) {
			accounts = AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId()).toArray(new Long[0]);
		} else {
			accounts = new Long[]{Long.valueOf(accountId)};
		}
		// A site of null, "0" or "-1" is passed on as a null site. Any other value must parse as a
		// long, or NumberFormatException is thrown.
		Long site = (siteId == null || "0".equals(siteId) || "-1".equals(siteId)) ? null : Long.valueOf(siteId);
		return AccountUtil.getInstance().getAccountTechIds(accounts, site);
	}

	/**
	 * Builds one user's record. Requesters and technicians use different keys (requesterid,
	 * emailid, department against technicianid, email, dept), and these keys become the field
	 * names in the output.
	 */
	private HashMap getUserDetails(Long userId, boolean requester) throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		HashMap user = new LinkedHashMap();
		user.put(requester ? "requesterid" : "technicianid", String.valueOf(userId));
		user.put("name", sdUtil.getUserName(userId));
		user.put(requester ? "emailid" : "email", sdUtil.getUserEMailID(userId));
		user.put(requester ? "department" : "dept", sdUtil.getUserDeptName(userId));
		// Only requesters get site, account and SDUser fields.
		if (requester) {
			Long siteId = sdUtil.getRequesterSite(userId);
			user.put("site", sdUtil.getSiteName(siteId));
			user.put("account", AccountUtil.getInstance().getRequesterAccountName(userId));
			Row sdUser = DBUtilities.getInstance().getTheFirstRow("SDUser", eq("SDUser", "USERID", userId));
			// Without an SDUser row the VIP and job title fields are left out, not blank.
			if (sdUser != null) {
				user.put("isvipuser", sdUser.get("ISVIPUSER"));
				user.put("jobtitle", sdUser.get("JOBTITLE"));
			}
		}
		return user;
	}

	/** Technicians of the group, or else of the account (all the user's accounts for "0") and site. */
	public ArrayList getTechnicians(String groupId, String siteId, String accountId) throws Exception {
		ArrayList technicians = new ArrayList();
		for (Long techId : getTechnicianIds(groupId, siteId, accountId)) {
			technicians.add(getUserDetails(techId, false));
		}
		return technicians;
	}

	/** Requesters of the account (all the user's accounts for 0) and site (any for 0) whose name holds the search string; at most noOfRows (-1: all). */
	public ArrayList getRequesters(String searchString, Long accountId, Long siteId, int noOfRows) throws Exception {
		Criteria criteria;
		if (accountId == null || accountId == 0L) {
			// An account that is null or 0 matches any account of the signed-in user through an IN
			// criterion.
			criteria = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId()).toArray(), QueryConstants.IN);
		} else {
			criteria = eq("RequesterAccountMapping", "ACCOUNTID", accountId);
		}
		ArrayList requesters = new ArrayList();
		for (Object id : DBUtilities.getInstance().getResultVector("RequesterAccountMapping", criteria, "USERID")) {
			Long userId = (Long) id;
			// The cap counts only kept requesters and is checked before each one, so filtered-out
			// users do not use it up; noOfRows 0 returns none.
			if (noOfRows >= 0 && requesters.size() >= noOfRows) {
				break;
			}
			// Site filtering happens in memory, one user at a time, after the query; a site of
			// null or 0 keeps everyone.
			if (siteId != null && siteId != 0L && !siteId.equals(ServiceDeskUtil.getInstance().getRequesterSite(userId))) {
				continue;
			}
			HashMap requester = getUserDetails(userId, true);
			// The name search runs on the built record, so every candidate is fully looked up
			// before it can be dropped. Matching is a case-insensitive substring test.
			if (searchString != null && !String.valueOf(requester.get("name")).toLowerCase().contains(searchString.toLowerCase())) {
				continue;
			}
			requesters.add(requester);
		}
		return requesters;
	}

	public ArrayList getRequester(Long requesterId) throws Exception {
		ArrayList requesters = new ArrayList();
		requesters.add(getUserDetails(requesterId, true));
		return requesters;
	}

	/** {"Requester Details": the fields of the requester in the data object}. */
	public HashMap getRequesterDetailsInMap(DataObject userDO, boolean withAccount) throws Exception {
		// Only the id from the first AaaUser row is used; the record is rebuilt from the database,
		// not from the rest of the data object.
		Long userId = (Long) userDO.getFirstValue("AaaUser", "USER_ID");
		HashMap details = getUserDetails(userId, true);
		if (!withAccount) {
			// The account name is looked up anyway and only dropped afterwards.
			details.remove("account");
		}
		HashMap result = new HashMap();
		result.put("Requester Details", details);
		return result;
	}

	/** The technician groups of the site (or of the account's sites) with their technicians. */
	public ArrayList getGroupTechniciansDS(String siteId, String accountId) throws Exception {
		Criteria criteria = eq("QueueDefinition", "ISDELETED", Boolean.FALSE);
		// A real site takes precedence over the account. With neither, every undeleted group is
		// listed.
		if (siteId != null && !"0".equals(siteId) && !"-1".equals(siteId)) {
			criteria = criteria.and(eq("QueueDefinition", "SITEID", Long.valueOf(siteId)));
		} else if (accountId != null && !"0".equals(accountId)) {
			criteria = criteria.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), AccountUtil.getInstance().getSitesForAccount(Long.valueOf(accountId)).keySet().toArray(), QueryConstants.IN));
		}
		ArrayList groups = new ArrayList();
		DataObject queues = DBUtilities.getInstance().getRows("QueueDefinition", criteria);
		if (queues.containsTable("QueueDefinition")) {
			Iterator it = queues.getRows("QueueDefinition");
			while (it.hasNext()) {
				Row queue = (Row) it.next();
				HashMap group = new LinkedHashMap();
				group.put("groupid", String.valueOf(queue.get("QUEUEID")));
				group.put("groupname", queue.get("QUEUENAME"));
				// Each group's technicians are fetched by group id alone, so siteId and accountId
				// do not narrow them.
				group.put("technician", getTechnicians(String.valueOf(queue.get("QUEUEID")), null, null));
				groups.add(group);
			}
		}
		return groups;
	}

	/** A node of the category model: category, subcategory or item. */
	public static class CSINode extends TreeNode {
		private final Long id;
		private final String name;
		/**
		 * Filled by addChildren and getCSIModel after construction; the root node has a null id
		 * and name.
		 */
		private final List<CSINode> children = new ArrayList<CSINode>();

		public CSINode(Long id, String name) {
			this.id = id;
			this.name = name;
		}

		public Long getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public List<CSINode> getChildren() {
			return children;
		}
	}

	/**
	 * Adds as children of parent the rows of table whose parentColumn equals the parent's id, then
	 * recurses once into childTable. The recursive call passes a null childTable, so the tree
	 * stops there: subcategories get items, and items get nothing.
	 */
	private void addChildren(CSINode parent, String table, String parentColumn, String idColumn, String nameColumn, String childTable, String childParentColumn, String childIdColumn, String childNameColumn) throws Exception {
		DataObject rows = DBUtilities.getInstance().getRows(table, eq(table, parentColumn, parent.getId()));
		if (!rows.containsTable(table)) {
			return;
		}
		Iterator it = rows.getRows(table);
		while (it.hasNext()) {
			Row row = (Row) it.next();
			CSINode node = new CSINode((Long) row.get(idColumn), (String) row.get(nameColumn));
			parent.getChildren().add(node);
			if (childTable != null) {
				addChildren(node, childTable, childParentColumn, childIdColumn, childNameColumn, null, null, null, null);
			}
		}
	}

	/** Categories of the account (every account's for 0) with their subcategories and items. */
	public TreeNode getCSIModel(Long accountId) throws Exception {
		// treeLevel writes no id or name for this root, because both are null.
		CSINode root = new CSINode(null, null);
		// An account that is null or 0 passes a null array; any other account becomes a
		// one-element array holding its id as text.
		String[] accounts = (accountId == null || accountId == 0L) ? null : new String[]{String.valueOf(accountId)};
		Criteria scope = MSPAGMappingUtil.getInstance("category").getTemplateScopeCriteria(accounts);
		DataObject categories = DBUtilities.getInstance().getRows("CategoryDefinition", scope);
		if (categories.containsTable("CategoryDefinition")) {
			Iterator it = categories.getRows("CategoryDefinition");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				CSINode category = new CSINode((Long) row.get("CATEGORYID"), (String) row.get("CATEGORYNAME"));
				root.getChildren().add(category);
				// Subcategories are matched on CATEGORYID, and their items on SUBCATEGORYID.
				addChildren(category, "SubCategoryDefinition", "CATEGORYID", "SUBCATEGORYID", "NAME", "ItemDefinition", "SUBCATEGORYID", "ITEMID", "NAME");
			}
		}
		return root;
	}

	/** The account's active contracts: start, expiry, used and remaining units, id, name, whether default. */
	public ArrayList getActiveContractDetails(Long accountId, ResourceBundle bnd) throws Exception {
		ArrayList data = new ArrayList();
		Criteria criteria = eq("AccountContract", "ACCOUNTID", accountId).and(eq("AccountContract", "ISACTIVECONTRACT", Boolean.TRUE));
		DataObject contracts = DBUtilities.getInstance().getRows("AccountContract", criteria);
		if (contracts.containsTable("AccountContract")) {
			Iterator it = contracts.getRows("AccountContract");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				// Positions are fixed and null values become empty strings. renderTable names
				// fields by position, so its column names must follow this order.
				data.add(new String[]{str(row.get("STARTDATE")), str(row.get("EXPIRYDATE")), str(row.get("CONSUMEDUNITS")), str(row.get("REMAININGALLOWANCE")), str(row.get("UNITS")), str(row.get("CONTRACTID")), str(row.get("CONTRACTNAME")), str(row.get("ISDEFAULTCONTRACT"))});
			}
		}
		return data;
	}

	private static String str(Object value) {
		return value == null ? "" : String.valueOf(value);
	}

	/** Registers an integrated product by name in ThirdpartyIntegration; false when it is already there. */
	public boolean registerProduct(String productName) throws Exception {
		Criteria criteria = eq("ThirdpartyIntegration", "SOFTWARENAME", productName);
		if (DBUtilities.getInstance().getTheFirstRow("ThirdpartyIntegration", criteria) != null) {
			return false;
		}
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("ThirdpartyIntegration");
		row.set("SOFTWARENAME", productName);
		dataObject.addRow(row);
		DataAccessUtil.getInstance().add(dataObject);
		return true;
	}
}
