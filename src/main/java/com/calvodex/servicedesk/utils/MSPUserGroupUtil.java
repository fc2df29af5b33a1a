/*
 * Adds account awareness to user-group handling on top of UserGroupUtil. Every user group is tied
 * to an account through UserGroupsAccMapping, and rows flagged ISSUPERGROUP mark an account's
 * super group. The query overrides join that mapping table and keep super groups out of pick
 * lists. handleUserGroups works out which accounts a saved record covers, from the solution topic
 * or from request parameters, and adds those accounts' super groups before handing the final group
 * ids to the parent. Super-group lookups read maps built in one pass from the cached mapping
 * DataObject and stored in the cache against the UserGroupsAccMapping table.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPAccountGroupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.kbase.util.MSPSolutionPermissionUtil;
import com.adventnet.servicedesk.kbase.util.MSPTopicUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overrides the parent's template, module and criteria hooks so callers of the parent API get
 * account-scoped results, and adds super-group lookups that the parent does not have.
 */
public class MSPUserGroupUtil extends UserGroupUtil {

	private static Logger logger = Logger.getLogger(MSPUserGroupUtil.class.getName());
	/**
	 * Shared instance, filled lazily by getInstance; the protected constructor leaves getInstance
	 * and subclasses as the ways to create one.
	 */
	public static MSPUserGroupUtil mspUserGroupUtilObj = null;

	protected MSPUserGroupUtil() {
	}

	/**
	 * The first call creates the instance and later calls return that same object.
	 */
	public static MSPUserGroupUtil getInstance() throws Exception {
		if (mspUserGroupUtilObj == null) {
			mspUserGroupUtilObj = new MSPUserGroupUtil();
		}
		return mspUserGroupUtilObj;
	}

	/**
	 * Method is overriden to set column for account criteria
	 * 
	 * @param criteriaIndexString - string representing the respective condition
	 *                            columns.
	 * @return Column
	 */
	@Override
	protected Column getColumn(String criteriaIndexString) {
		// Starts from the parent's column and replaces it only for index 6, so every other index
		// keeps the parent's mapping; the string is trimmed before parsing, so " 6" also matches,
		// while a non-numeric string throws NumberFormatException.
		Column column = super.getColumn(criteriaIndexString);
		int cr = Integer.parseInt(criteriaIndexString.trim());
		switch (cr) {
		case 6:
			column = Column.getColumn("RequesterAccountMapping", "ACCOUNTID");
			break;
		}
		return column;
	}

	/**
	 * Method is overriden to add criteria key for account condition
	 * 
	 * @return HashMap
	 */
	@Override
	public HashMap getCriteriaKeysToIdMap() {
		// The added "account" key maps to "6", which getColumn turns into
		// RequesterAccountMapping.ACCOUNTID.
		HashMap hMap = super.getCriteriaKeysToIdMap();
		hMap.put("account", "6");
		return hMap;
	}

	@Override
	public TreeMap getUserGroupList(String templateId, String module) throws Exception {
		// Only the Solution module with a non-empty template id takes the account-aware path; a
		// null or empty id, or any other module, falls back to the parent.
		if ("Solution".equals(module)) {
			if (templateId != null && !"".equals(templateId)) {
				return getAvailableUserGroupsForSolution(templateId);
			} else {
				return super.getUserGroupList(templateId, module);
			}
		} else {
			return super.getUserGroupList(templateId, module);
		}
	}

	/**
	 * Result is the non-super groups of the template's accounts minus the groups already selected,
	 * for example template accounts {1,2} and restricted-user accounts {2,3} give account 2's
	 * groups, less those already linked to the solution.
	 */
	public TreeMap getAvailableUserGroupsForSolution(String templateId) throws Exception {
		ArrayList templateAccounts = AccountUtil.getInstance()
				.getAccountsForTemplates(Long.parseLong(templateId), "Solution");
		SelectQueryImpl sqiUG = getUserGroupsListToRequestQuery();
		// The base criteria, which excludes super groups, is kept and ANDed with the account
		// criterion so both filters apply.
		Criteria existingCriteria = sqiUG.getCriteria();
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId());
			// retainAll changes templateAccounts in place, so with restricted access only accounts
			// the current user belongs to stay in the query.
			templateAccounts.retainAll(userAccounts);
		}
		Criteria cri = new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), templateAccounts.toArray(),
				8);
		sqiUG.setCriteria(cri.and(existingCriteria));
		DataObject ugDO = DataAccessUtil.getInstance().get(sqiUG);
		TreeMap hash = getUGFromDO(ugDO);
		TreeMap selectedHash = getSelectedUserGroupsForSolution(templateId, null);
		// Both maps are keyed by the group id as a string, so removing keys drops every group
		// already selected for the solution.
		hash.keySet().removeAll(selectedHash.keySet());
		logger.log(Level.FINE, " hash {0}", hash);
		return hash;
	}

	/**
	 * mode is passed to getSelectUserGroupQuery, where any value other than "edit", including
	 * null, filters out super groups.
	 */
	public TreeMap getSelectedUserGroupsForSolution(String templateId, String mode) throws Exception {
		ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId());
		TreeMap selectedHash = new TreeMap();
		if (templateId != null && !templateId.trim().equals("")) {
			try {
				SelectQueryImpl sq = getSelectUserGroupQuery(Long.parseLong(templateId), "Solution", mode);
				if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
					Criteria cri = new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"),
							userAccounts.toArray(), 8);
					// The user-account filter is applied only when the base query already has
					// criteria; otherwise the query runs without it.
					if (sq.getCriteria() != null) {
						sq.setCriteria(cri.and(sq.getCriteria()));
					}
				}
				DataObject dob = DataAccessUtil.getInstance().get(sq);
				selectedHash = getUGFromDO(dob);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception in setUserGroupsListToRequest", e);
			}
		}
		return selectedHash;
	}

	@Override
	public SelectQueryImpl getSelectUserGroupQuery(Long templateId, String module, String mode) throws Exception {
		// The join adds each group's mapping row, which getUGFromDO reads through getFirstRow to
		// find the account for a group.
		SelectQueryImpl sqiUG = super.getSelectUserGroupQuery(templateId, module, mode);
		sqiUG.addJoin(new Join("UserGroups", "UserGroupsAccMapping", new String[] { "ID" }, new String[] { "USERGROUPID" },
				2));
		sqiUG.addSelectColumn(Column.getColumn("UserGroupsAccMapping", "*"));
		Criteria cri = sqiUG.getCriteria();

		// In "edit" mode super groups stay in the result; in every other mode, including null,
		// they are removed.
		if (!"edit".equals(mode)) {
			cri = cri.and(new Criteria(Column.getColumn("UserGroupsAccMapping", "ISSUPERGROUP"), false, 0));
		}
		sqiUG.setCriteria(cri);
		return sqiUG;
	}

	/**
	 * Loads the whole mapping table once and caches it under USERGROUP_ACC_DO against the
	 * UserGroupsAccMapping table; getAccForUG and loadSuperGroupsCache both read from this
	 * DataObject.
	 */
	public DataObject getUserGroupAccMapDO() throws Exception {
		DataObject userGroupAccDO = (DataObject) CacheManager.getCacheRepository().getFromCache("USERGROUP_ACC_DO");
		if (userGroupAccDO == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("UserGroupsAccMapping"));
			sql.addSelectColumn(Column.getColumn("UserGroupsAccMapping", "*"));
			userGroupAccDO = DataAccessUtil.getInstance().get(sql);
			ArrayList tList = new ArrayList(1);
			tList.add("UserGroupsAccMapping");
			CacheUtil.addToCache("USERGROUP_ACC_DO", userGroupAccDO, tList);
		}
		return userGroupAccDO;
	}

	/**
	 * Finds the first mapping row for the group in the cached DataObject and returns its account
	 * id.
	 */
	public Long getAccForUG(Long ugId) throws Exception {
		DataObject dobj = getUserGroupAccMapDO();
		Criteria cri = new Criteria(Column.getColumn("UserGroupsAccMapping", "USERGROUPID"), ugId, 0);
		Row ugRow = dobj.getRow("UserGroupsAccMapping", cri);
		Long accID = (Long) ugRow.get("ACCOUNTID");
		return accID;
	}

	/**
	 * A single pass over super-group rows fills three maps: account to group id, account to group
	 * name, and group id to group name. If an account has more than one super-group row, the later
	 * row overwrites the earlier one in the two account-keyed maps.
	 */
	private void loadSuperGroupsCache() throws Exception {
		HashMap superGroupMap = new HashMap();
		HashMap superGroupNameMap = new HashMap();
		HashMap<Long, String> superGroupIdNameMap = new HashMap<Long, String>();

		DataObject dobj = getUserGroupAccMapDO();
		Criteria cri = new Criteria(Column.getColumn("UserGroupsAccMapping", "ISSUPERGROUP"), true, 0);
		Iterator itr = dobj.getRows("UserGroupsAccMapping", cri);
		while (itr.hasNext()) {
			Row accRow = (Row) itr.next();
			superGroupMap.put((Long) accRow.get("ACCOUNTID"), (Long) accRow.get("USERGROUPID"));
			superGroupNameMap.put((Long) accRow.get("ACCOUNTID"), (String) accRow.get("USERGROUPNAME"));
			superGroupIdNameMap.put(accRow.getLong("USERGROUPID"), accRow.getString("USERGROUPNAME"));
		}
		ArrayList tList = new ArrayList(1);
		tList.add("UserGroupsAccMapping");
		// All three maps are cached together, so a miss in any getter below rebuilds all of them
		// through this method.
		CacheUtil.addToCache("SUPERUSERGROUP_ACC_MAP", superGroupMap, tList);
		CacheUtil.addToCache("SUPERUSERGROUPNAME_ACC_MAP", superGroupNameMap, tList);
		CacheUtil.addToCache("SUPERUSERGROUPID_NAME_MAP", superGroupIdNameMap, tList);
	}

	/**
	 * Reads the cache and, on a miss, rebuilds through loadSuperGroupsCache and reads again; the
	 * two getters below follow the same pattern for their keys.
	 */
	private Map<Long, String> getSuperGroupsIdNameMap() throws Exception {
		HashMap<Long, String> superGroupIdNameMap = (HashMap) CacheManager.getCacheRepository()
				.getFromCache("SUPERUSERGROUPID_NAME_MAP");
		if (superGroupIdNameMap == null) {
			loadSuperGroupsCache();
			superGroupIdNameMap = (HashMap) CacheManager.getCacheRepository().getFromCache("SUPERUSERGROUPID_NAME_MAP");
		}
		return superGroupIdNameMap;
	}

	private Map<Long, Long> getSuperGroupsMap() throws Exception {
		HashMap<Long, Long> superGroupMap = (HashMap) CacheManager.getCacheRepository().getFromCache("SUPERUSERGROUP_ACC_MAP");
		if (superGroupMap == null) {
			loadSuperGroupsCache();
			superGroupMap = (HashMap) CacheManager.getCacheRepository().getFromCache("SUPERUSERGROUP_ACC_MAP");
		}
		return superGroupMap;
	}

	private Map<Long, String> getSuperGroupsNameMap() throws Exception {
		HashMap<Long, String> superGroupNameMap = (HashMap) CacheManager.getCacheRepository()
				.getFromCache("SUPERUSERGROUPNAME_ACC_MAP");
		if (superGroupNameMap == null) {
			loadSuperGroupsCache();
			superGroupNameMap = (HashMap) CacheManager.getCacheRepository().getFromCache("SUPERUSERGROUPNAME_ACC_MAP");
		}
		return superGroupNameMap;
	}

	/**
	 * Returns null when the account has no super-group row.
	 */
	public Long getSuperGroup(Long account) throws Exception {
		return getSuperGroupsMap().get(account);
	}

	public String getSuperGroupName(Long account) throws Exception {
		return getSuperGroupsNameMap().get(account);
	}

	/**
	 * Clones the cached map before retainAll so the cached copy keeps every account, for example
	 * cached {1→10, 2→20, 3→30} with accounts [1,3] gives {1→10, 3→30}; accounts without a super
	 * group are simply absent.
	 */
	public Map getSuperGroup(Collection accounts) throws Exception {
		Map<Long, Long> superMap = (HashMap) ((HashMap) getSuperGroupsMap()).clone();
		superMap.keySet().retainAll(accounts);
		return superMap;
	}

	@Override
	public SelectQueryImpl getUserGroupsListToRequestQuery() throws Exception {
		// The join supplies the mapping rows needed by getUGFromDO and
		// getAvailableUserGroupsForSolution.
		SelectQueryImpl sqiUG = super.getUserGroupsListToRequestQuery();
		sqiUG.addJoin(new Join("UserGroups", "UserGroupsAccMapping", new String[] { "ID" }, new String[] { "USERGROUPID" },
				2));
		sqiUG.addSelectColumn(Column.getColumn("UserGroupsAccMapping", "*"));

		// setCriteria replaces whatever criteria the parent query had with the single
		// ISSUPERGROUP=false condition.
		Criteria cri = new Criteria(Column.getColumn("UserGroupsAccMapping", "ISSUPERGROUP"), false, 0);
		sqiUG.setCriteria(cri);
		return sqiUG;
	}

	public TreeMap getUGFromDO(DataObject ugDO) throws Exception {
		// The request is taken from the thread-local map under "15"; a "separator" attribute on it
		// selects account-prefixed names, otherwise plain group names are returned.
		HttpServletRequest request = (HttpServletRequest) MSPThreadLocal.get().get("15");
		if (request != null && request.getAttribute("separator") != null) {
			return getUGFromDO(ugDO, (String) request.getAttribute("separator"));
		}
		return getUGFromDO(ugDO, false);
	}

	/**
	 * Prefixes each name with its account name, for example group 42 "Network" in account "East"
	 * with separator " - " gives "42"→"East - Network". Every UserGroups row needs a matching
	 * mapping row in the same DataObject.
	 */
	public TreeMap getUGFromDO(DataObject ugDO, String separator) throws Exception {
		logger.log(Level.FINE, "Getting User groups and the separator obtained is ::{0}", separator);
		Iterator it1 = ugDO.getRows("UserGroups");
		TreeMap hash = new TreeMap();
		while (it1.hasNext()) {
			Row row = (Row) it1.next();
			String ugId = ((Long) row.get("ID")).toString();
			String ugName = (String) row.get("NAME");
			Row accRow = ugDO.getFirstRow("UserGroupsAccMapping", row);
			Long accountId = (Long) accRow.get("ACCOUNTID");
			ugName = MSPFactory.getAccountUtil().getAccountName(accountId) + separator + ugName;
			hash.put(ugId, ugName);
		}
		return hash;
	}

	/**
	 * With asBean true each value is a UserGroupBean carrying the account id; otherwise it is the
	 * plain name. Keys are strings, so the TreeMap orders them lexicographically and "10" sorts
	 * before "9".
	 */
	private TreeMap getUGFromDO(DataObject ugDO, boolean asBean) throws Exception {
		Iterator it1 = ugDO.getRows("UserGroups");
		TreeMap hash = new TreeMap();
		while (it1.hasNext()) {
			Row row = (Row) it1.next();
			String ugId = ((Long) row.get("ID")).toString();
			String ugName = (String) row.get("NAME");
			if (asBean) {
				Row accRow = ugDO.getFirstRow("UserGroupsAccMapping", row);
				Long accountId = (Long) accRow.get("ACCOUNTID");
				UserGroupBean ugbean = new UserGroupBean(new Long(ugId), ugName, accountId);
				hash.put(ugId, ugbean);
			} else {
				hash.put(ugId, ugName);
			}
		}
		return hash;
	}

	/**
	 * Decides the final group ids for a saved record and passes them to the parent. For
	 * topic-grouped solutions the accounts come from the solution's topic. When a request is
	 * present they come from request parameters, and the non-admin edit path also uses the stored
	 * associations. Without a request the submitted groups pass through unchanged. Super groups
	 * are added for accounts that none of the chosen groups already covers.
	 */
	@Override // No I18N
	public void handleUserGroups(DataObject rtDO, String[] userGroups, String mode, String module) throws Exception {
		// The request comes from the thread-local map under "17"; a null here selects the final
		// branch, which leaves userGroups unchanged.
		SDRequestWrapper request = (SDRequestWrapper) MSPThreadLocal.get().get("17");
		String[] mspUserGroups = null;
		String assToAllAccs = null;
		boolean assToAllAccounts = false;
		Long moduleId = null;
		ArrayList accountsList = new ArrayList();

		if ("Solution".equals(module) && ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("SOLUTION", "TOPICGROUP")) {
			Long topicId = (Long) rtDO.getRow("Solution").get("TOPICID");
			ArrayList accList = MSPTopicUtil.getInstance().getAccountsForTopic(topicId);
			// An account id of 0 in the topic list stands for all accounts; it is removed so it is
			// not looked up as a real account.
			if (accList.contains(0L)) {
				assToAllAccounts = true;
				accList.remove(0L);
			}
			mspUserGroups = getRemainingUserGroups(userGroups, accList);
		} else if (request != null) {
			ArrayList<Long> accounts = null;
			String sepetrator = null;
			// selectedAccountIds takes precedence, then associated_accounts with its brackets
			// stripped. The account-group branch runs whenever the first condition fails, which
			// includes the case where selectedAccountIds is present.
			String accountIdStr = request.getParameter("selectedAccountIds");
			if (accountIdStr == null && request.getParameter("associated_accounts") != null) {
				accountIdStr = request.getParameter("associated_accounts");
				if (accountIdStr != null) {
					accountIdStr = accountIdStr.replaceAll("\\[", ""); // No I18N
					accountIdStr = accountIdStr.replaceAll("\\]", ""); // No I18N
				}
			}
			else if (request.getParameter("associated_account_groups") != null) {
				String agIdsStr = request.getParameter("associated_account_groups");
				agIdsStr = agIdsStr.replaceAll("\\[", ""); // No I18N
				agIdsStr = agIdsStr.replaceAll("\\]", ""); // No I18N
				// "[1,2]" becomes "1,2" and then [1, 2]; a non-numeric entry throws
				// NumberFormatException. If any group covers all accounts, the all-accounts flag
				// is set instead of building the account list.
				Long[] agIds = Arrays.stream(agIdsStr.split(",")).map(Long::valueOf).toArray(Long[]::new);
				MSPAccountGroupUtil agUtil = MSPAccountGroupUtil.getInstance();
				Boolean isContainsAllAccAG  = agUtil.isContainsAllAccAgs(agIds);
				if (!isContainsAllAccAG) {
					accounts = Arrays.stream(agUtil.getAccountIdsOfAccountGroups(agIds)).collect(Collectors.toCollection(ArrayList::new));
				}
				else {
					assToAllAccs = isContainsAllAccAG.toString();
				}
			}
			String[] accountIdStrArr = null;
			// The separator depends on the module and is used to split selectedAccountIds,
			// availableAccs and availableGrp alike.
			if ("Announcement".equals(module) || "Solution".equals(module)) { // No I18N
				sepetrator = "#----#"; // No I18N
			} else if ("RequestTemplate".equals(module) || "ServiceCatalog".equals(module)) {
				sepetrator = ","; // No I18N
			}
			// These request values, when present, overwrite any flag set from account groups
			// above.
			if (request.getParameter("associatedToAllAccounts") != null) {
				assToAllAccs = request.getParameter("associatedToAllAccounts").toString();
			} else if (request.getAttribute("associatedToAllAccounts") != null) {
				assToAllAccs = request.getAttribute("associatedToAllAccounts").toString(); // No I18N
			} else if (request.getParameter("select_allaccounts") != null) {
				assToAllAccs = request.getParameter("select_allaccounts").toString();
			}

			// "true" selects every account readable by the current user; otherwise a non-empty id
			// string is split and parsed, and if neither applies the list from account groups, if
			// any, is kept.
			if (assToAllAccs != null && assToAllAccs.equals("true")) { // No I18N
				accounts = new ArrayList(AccountUtil.getInstance().getAllAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId()).keySet());
				assToAllAccounts = true;
			} else if (accountIdStr != null && !"".equals(accountIdStr)) {
				accountIdStrArr = accountIdStr.split(sepetrator);
				accounts = new ArrayList(accountIdStrArr.length);
				for (int i = 0; i < accountIdStrArr.length; i++) {
					accounts.add(new Long(accountIdStrArr[i]));
				}
			}
			if (accounts != null && !accounts.isEmpty()) {
				Long solID = null;
				if ("Solution".equals(module)) {
					solID = (Long) rtDO.getRow("SolutionInfo").get("SOLUTIONID");
				} else if ("Announcement".equals(module)) {
					solID = (Long) rtDO.getRow("Announcement").get("ANNOUNCEID");
				}
				// The working lists combine the submitted groups with the currently saved groups
				// and the submitted accounts with the currently mapped accounts. Then every
				// account listed in availableAccs, together with its non-super groups, is removed.
				// For example, submitted [1], saved [1,5] and availableAccs "1,2" leave [5].
				if (!request.isUserInRole("SDAdmin") && "edit".equals(mode)) { // No I18N
					/**
					 * consider only available accounts other and previously selected accounts so
					 * that only super group for account is removed if it is deleted.
					 * 
					 */
					String availableAcc = request.getParameter("availableAccs");
					String availableUserGroupsId = (request.getParameter("availableGrp"));
					ArrayList<String> finalUgList ;
					if(userGroups != null) {
						finalUgList = new ArrayList<String>(Arrays.asList(userGroups));
					}
					else {
						finalUgList = new ArrayList<String> ();
					}
					finalUgList.addAll(getSelectedUserGroupsList(solID, module).keySet());
					accounts.addAll(AccountUtil.getInstance().getAccountsForTemplates(solID, module, true));
					if (availableAcc != null && !"".equals(availableAcc) && !assToAllAccounts) {
						String separator = sepetrator;
						String[] availableAccStr = availableAcc.split(separator);
						Long[] accLong = new Long[availableAccStr.length];
						for (int i = 0; i < availableAccStr.length; i++) {
							accLong[i] = new Long(availableAccStr[i]);
						}
						accounts.removeAll(Arrays.asList(accLong));
						finalUgList.removeAll(new ArrayList<String>(AccountUtil.getInstance().getUsergroupsForAccounts(accLong).keySet()));
					}
					// Group ids in availableGrp are removed only when isPublic is "on";
					// List.remove drops one occurrence per id.
					if (availableUserGroupsId != null && !"".equals(availableUserGroupsId) && "on".equals(request.getParameter("isPublic"))) {
						String separator = sepetrator;
						String[] availableGrpStr = availableUserGroupsId.split(separator);
						for (int i = 0; i < availableGrpStr.length; i++) {
							finalUgList.remove(availableGrpStr[i]);
						}
					}
					userGroups =  finalUgList.toArray(new String[0]);
				}
			} else {
				// With no accounts resolved, every account from getAllAccounts(false) is used.
				accounts = new ArrayList(AccountUtil.getInstance().getAllAccounts(false).keySet());
			}
			// accountsList is filled only on this request path and is what handleSlaAssociations
			// receives for ServiceCatalog edits.
			accountsList.addAll(accounts);
			// getRemainingUserGroups removes accounts from this list in place.
			mspUserGroups = getRemainingUserGroups(userGroups, accounts);
		} else {
			mspUserGroups = userGroups;
		}

		super.handleUserGroups(rtDO, mspUserGroups, mode, module);
		// SLA associations are reconciled only when a ServiceCatalog template is edited, after the
		// parent has saved the groups.
		if("ServiceCatalog".equals(module) && ("edit").equals(mode)) { // No I18N
			handleSlaAssociations(rtDO, accountsList, assToAllAccounts); 
		}
		if (moduleId != null && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			if ("Announcement".equals(module)) {
				Long solID = (Long) rtDO.getRow("Announcement").get("ANNOUNCEID");
			} else if("Solution".equals(module)) {
				Long solID = (Long) rtDO.getRow("SolutionInfo").get("SOLUTIONID");
			}
		}
	}

	/**
	 * A null array, or one whose first element is null or the text "null", is treated as no
	 * selection. Accounts already covered by a selected group are removed from allAccounts in
	 * place, so their super groups are not added. For example, selected ["12"] with group 12 in
	 * account 3 and accounts [3,4] leaves [4], and the result is account 4's super group followed
	 * by "12".
	 */
	public String[] getRemainingUserGroups(String[] selectedGroups, List allAccounts) throws Exception {
		if (selectedGroups == null || (selectedGroups.length != 0 && ("null".equals(selectedGroups[0]) || selectedGroups[0] == null))) {
			selectedGroups = null;
		}
		if (selectedGroups != null) {
			Vector vec = DBUtilities.getInstance().getResultVector("UserGroupsAccMapping",
					new Criteria(Column.getColumn("UserGroupsAccMapping", "USERGROUPID"), selectedGroups, 8),
					"ACCOUNTID");
			allAccounts.removeAll(vec);
		}
		return getDefaultGroupsForAccounts(allAccounts, selectedGroups);
	}

	/**
	 * This method takes list of accountID as input and returns all available super
	 * user groups for given accountID's and includes selected groups(if any)
	 *
	 * @param allAccounts  - List of accountID
	 * @param selectedGroups - String array of user group IDs which is selected on
	 *                       the respective operation
	 * @return Array of strings(USERGROUPID)
	 * @throws Exception
	 */
	public String[] getDefaultGroupsForAccounts(List allAccounts, String[] selectedGroups) throws Exception {
		// Super-group ids of the accounts come first and the selected ids are appended after them,
		// with no de-duplication.
		List groupList = new ArrayList();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("UserGroups"));
		sql.addJoin(new Join("UserGroups", "UserGroupsAccMapping", new String[] { "ID" }, new String[] { "USERGROUPID" },
				2));
		sql.addSelectColumn(Column.getColumn("UserGroups", "*"));
		sql.addSelectColumn(Column.getColumn("UserGroupsAccMapping", "*"));
		Criteria cri = new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), allAccounts.toArray(),
				8);
		cri = cri.and(Column.getColumn("UserGroupsAccMapping", "ISSUPERGROUP"), true, 0);
		sql.setCriteria(cri);
		DataObject dOb = DataAccessUtil.getInstance().get(sql);
		// The table check skips the row loop when the query matched nothing.
		if (dOb.containsTable("UserGroupsAccMapping")) {
			Iterator it = dOb.getRows("UserGroupsAccMapping");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				groupList.add(row.get("USERGROUPID").toString());
			}
		}
		if (selectedGroups != null) {
			List selectedList = Arrays.asList(selectedGroups);
			groupList.addAll(selectedList);
		}
		String[] stringArray = (String[]) groupList.toArray(new String[0]);
		return stringArray;
	}

	/**
	 * This method takes list of accountID as input and returns all user groups
	 * other than super groups for given accountID's as a map with key as
	 * userGroupID and value as userGroupBean
	 *
	 * @param accountId - Array of AccountID's
	 * @return Map with key as userGroupId and value as user Group Bean
	 * @throws Exception
	 */
	public Map getUsergroupsForAccounts(Long[] accountId) throws Exception {
		return getUsergroupsForAccounts(accountId, null);
	}

	/**
	 * This method takes list of accountID as input and returns all user groups
	 * other than super groups for given accountID's, leaving out the given user
	 * groups, as a map with key as userGroupID and value as userGroupBean
	 *
	 * @param accountId - Array of AccountID's
	 * @param selectedUGs - Array of user group IDs to leave out
	 * @return Map with key as userGroupId and value as user Group Bean
	 * @throws Exception
	 */
	public Map getUsergroupsForAccounts(Long[] accountId, Long[] selectedUGs) throws Exception {
		DataObject dOb = getUsergroupsDOForAccounts(accountId, selectedUGs);
		return getUGFromDO(dOb, true);
	}

	/**
	 * Always restricted to non-super groups; a null or empty account array adds no account filter,
	 * and the selectedUGs ids are left out of the result.
	 */
	public DataObject getUsergroupsDOForAccounts(Long[] accountId, Long[] selectedUGs) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("UserGroups"));
		sql.addJoin(new Join("UserGroups", "UserGroupsAccMapping", new String[] { "ID" }, new String[] { "USERGROUPID" },
				2));
		sql.addSelectColumn(Column.getColumn("UserGroups", "*"));
		sql.addSelectColumn(Column.getColumn("UserGroupsAccMapping", "*"));
		Criteria cri = new Criteria(Column.getColumn("UserGroupsAccMapping", "ISSUPERGROUP"), false, 0);
		if (accountId != null && accountId.length != 0) {
			cri = cri.and(new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), accountId, 8));
		}
		if (selectedUGs != null && selectedUGs.length != 0) {
			cri = cri.and(new Criteria(Column.getColumn("UserGroupsAccMapping", "USERGROUPID"), selectedUGs, 9));
		}
		sql.setCriteria(cri);
		DataObject dOb = DataAccessUtil.getInstance().get(sql);
		return dOb;
	}

	/**
	 * Rows (group 5, account 1), (group 6, account 1) and (group 7, account 2) build {1:[5,6],
	 * 2:[7]}; a request for [2] returns {2:[7]}.
	 */
	public Map getAccountUsergroupsMap(Long[] accountId) throws Exception {
		// This maps each account id to its non-super group ids. It is built once for all accounts
		// and cached under one key.
		HashMap<Long, ArrayList> ugAccMap = (HashMap) CacheManager.getCacheRepository().getFromCache("USERGROUP_ACC_MAP");
		if (ugAccMap == null) {
			ugAccMap = new HashMap<Long, ArrayList>(1);

			DataObject dOb = getUsergroupsDOForAccounts(null, null);
			if (dOb.containsTable("UserGroupsAccMapping")) {
				Iterator it = dOb.getRows("UserGroupsAccMapping");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					Long ugID = (Long) row.get("USERGROUPID");
					Long accID = (Long) row.get("ACCOUNTID");
					ArrayList userGroups;
					if (!ugAccMap.isEmpty() && ugAccMap.containsKey(accID)) {
						userGroups = ugAccMap.get(accID);
						userGroups.add(ugID);
					} else {
						userGroups = new ArrayList(1);
						userGroups.add(ugID);
					}
					ugAccMap.put(accID, userGroups);
				}
			}
			ArrayList tables = new ArrayList(1);
			tables.add("UserGroupsAccMapping");
			CacheUtil.addToCache("USERGROUP_ACC_MAP", ugAccMap, tables);
		}
		// A null or empty array returns the cached map object itself, so any change made by the
		// caller alters the cached copy.
		if (accountId == null || accountId.length == 0) {
			return ugAccMap;
		}
		// HashMap.clone is shallow: retainAll on the copy leaves the cache intact, but the group
		// lists are still shared with it.
		HashMap<Long, ArrayList> accMap = (HashMap) ugAccMap.clone();
		accMap.keySet().retainAll(Arrays.asList(accountId));
		return accMap;
	}

	public void updateSolutionUGS(List accountIds, List solIds) throws Exception {
		updateSolutionUGS(accountIds, solIds, false);
	}

	/**
	 * Collects SolutionAccountMapping rows and SolutionUGMapping super-group rows for every
	 * solution the user may forward into one DataObject and adds them in a single call. Without an
	 * SCP license accountIds is trimmed in place to the user's accounts, which also changes the
	 * caller's list.
	 */
	public void updateSolutionUGS(List accountIds, List solIds, boolean isAdd) throws Exception {
		DataObject ugDO = DataAccessUtil.getInstance().constructDataObject();
		if (!ServiceDeskUtil.getInstance().isSCPLicense()) {
			accountIds.retainAll(AccountUtil.getInstance().getUserAccounts());
		}
		for (int i = 0; i < solIds.size(); i++) {
			if (!MSPSolutionPermissionUtil.getInstance().isUserPermittedForSolutionForward((Long) solIds.get(i))) {
				continue;
			}
			// A fresh copy is made for each solution so removals made for one solution do not
			// affect the next one.
			List allaccounts = new ArrayList(accountIds.size());
			allaccounts.addAll(accountIds);
			// When not adding, accounts already mapped to the solution are dropped, for example
			// accountIds [1,2] with existing [2] write rows only for account 1 and its super
			// group.
			if (!isAdd) {
				ArrayList<Long> accList = AccountUtil.getInstance().getAccountsForTemplates((Long) solIds.get(i), "Solution",
						false, allaccounts);
				allaccounts.removeAll(accList);
			}
			if (!allaccounts.isEmpty()) {
				for(Object accObj:allaccounts){
					Row solAccRow = new Row("SolutionAccountMapping");
					solAccRow.set("ACCOUNTID", accObj);
					solAccRow.set("SOLUTIONID", (Long) solIds.get(i));
					ugDO.addRow(solAccRow);
				}
			}

			String[] superGroups = getDefaultGroupsForAccounts(allaccounts, null);
			for (int j = 0; j < superGroups.length; j++) {
				Long ugId = new Long(superGroups[j]);
				Row userGrpRow = new Row("SolutionUGMapping");
				userGrpRow.set("SOLUTIONID", (Long) solIds.get(i));
				userGrpRow.set("USERGROUPID", ugId);
				ugDO.addRow(userGrpRow);
			}
		}
		ResourcesUtil.getInstance().add(ugDO);
	}

	@Override
	public TreeMap getSelectedUserGroupsList(Long templateId, String module) throws Exception {
		// Solutions go through getSelectedUserGroupsForSolution with a null mode, so super groups
		// are left out of the result.
		if (module.equals("Solution")) {
			return getSelectedUserGroupsForSolution(String.valueOf(templateId), null);

		} else {
			return super.getSelectedUserGroupsList(templateId, module);
		}
	}

	/**
	 * The method removes the SLA association account mappings of the given
	 * template for accounts other than the given accounts, or marks the
	 * associations as applying to all accounts. Then updates the user groups of
	 * the template's SLA associations for the given accounts
	 * 
	 * @param dob
	 * @param accounts
	 * @param assToAllAccounts
	 * @throws Exception
	 */
	public void handleSlaAssociations(DataObject dob, ArrayList accounts, boolean assToAllAccounts) throws Exception{
		// Reads the template id from RequestTemplate_List, and a subquery selects that template's
		// SLA association ids. When not all accounts are chosen, only account mappings whose
		// account is outside the given list are deleted. When all accounts are chosen,
		// ALL_ACCOUNTS is set and every account mapping of those associations is deleted. The SLA
		// associations' user groups are then recomputed for the given accounts.
		Row rtlist = dob.getRow("RequestTemplate_List");
		Long templateId = (Long) rtlist.get("TEMPLATEID");
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SC_TemplateSLAAssociation"));
		sql.addSelectColumn(Column.getColumn("SC_TemplateSLAAssociation","ID"));
		sql.setCriteria(new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "TEMPLATE"), templateId ,0));
	    DerivedColumn dc = new DerivedColumn("ID",sql);
	    Criteria crit = new Criteria(Column.getColumn("SC_TemplateSLAAssociationAcc_Mapping","ASSOCIATIONID"), dc, 8);
	    if (!assToAllAccounts) {
	    	crit = crit.and(new Criteria(Column.getColumn("SC_TemplateSLAAssociationAcc_Mapping","ACCOUNTID"), accounts.toArray(),9));
	    }
	    else {
	    	UpdateQuery uq = new UpdateQueryImpl("SC_TemplateSLAAssociation"); // No I18N
			uq.setCriteria(new Criteria(Column.getColumn("SC_TemplateSLAAssociation","TEMPLATE"), templateId,0)); // No I18N
			uq.setUpdateColumn("ALL_ACCOUNTS", Boolean.TRUE); // No I18N
			ResourcesUtil.getInstance().update(uq);
	    }
		ResourcesUtil.getInstance().delete(crit);
		ArrayList userGrplist = MSPServiceCatalogUtil.getInstance().getAccountsUserGroupsIds(templateId ,accounts);
		MSPServiceTemplateUtil.getInstance().updateUserGroupsOfSlaAssociations(templateId, userGrplist);
	}

	public ArrayList getAllowedUserGroupsForTemplate(APIRequest apiRequest, Long templateId) throws Exception{
		// The template's own accounts limit the choice; a template with no accounts allows every
		// account.
		Map accountsHash = MSPServiceCatalogUtil.getInstance().getAccountsForServiceTemplate(String.valueOf(templateId));
		if(accountsHash.size() ==0){
			accountsHash = AccountUtil.getInstance().getAllAccounts();
		}
		JSONArray accArray = new JSONArray();
		// org.json throws JSONException if the input has no service_template_sla_association
		// object.
		JSONObject inputData = apiRequest.inputData.getInputJSON().getJSONObject("service_template_sla_association");
		if (inputData.has("accounts")){
			accArray = inputData.getJSONArray("accounts");
		}
		ArrayList accounts = new ArrayList();
		// A missing or empty accounts array selects every allowed account; otherwise only listed
		// ids that are allowed are kept, for example allowed {1,2} and requested [2,9] give [2].
		if(accArray.length() ==0){
			accounts.addAll(accountsHash.keySet());
		}
		else{
			for(int i=0;i<accArray.length();i++){
				JSONObject accJson = accArray.getJSONObject(i);
				if(accountsHash.keySet().contains(accJson.getLong("id"))){
					accounts.add(accJson.getLong("id"));
				}
			}	
		}
		return MSPServiceCatalogUtil.getInstance().getAccountsUserGroupsIds(templateId, accounts);
	}
	/**
	 * Adds the mapping join and replaces the query's criteria with ISSUPERGROUP=false, which
	 * getModifiedSelectQuery exposes to the parent as a hook.
	 */
	private SelectQuery excludeSuperGroup(SelectQuery sqiUG){
			sqiUG.addJoin(new Join("UserGroups", "UserGroupsAccMapping", new String[] { "ID" }, new String[] { "USERGROUPID" },
					2));
			sqiUG.addSelectColumn(Column.getColumn("UserGroupsAccMapping", "*"));
			Criteria cri = new Criteria(Column.getColumn("UserGroupsAccMapping", "ISSUPERGROUP"), false, 0);
			sqiUG.setCriteria(cri);
			return sqiUG;
		
	}
	protected SelectQuery getModifiedSelectQuery( SelectQuery sq){
		return excludeSuperGroup(sq);
	}
	
	public ArrayList<Long> getUserGroupsForUser(Long userId) {
		return getUserGroupsForUser(userId,false);
	}
	
	@Override
	public ArrayList<Long> getUserGroupsForUser(Long userId,boolean excludeSuperUG) {
		ArrayList<Long> validUserGroups= super.getUserGroupsForUser(userId,excludeSuperUG);
		try {
			if(!excludeSuperUG && !ServiceDeskUtil.getInstance().isSCPLicense()) {
				Long userAccount = AccountUtil.getInstance().getRequesterAccount(userId);
				validUserGroups.add(getSuperGroup(userAccount));
			}
		}catch(Exception e) {
			logger.log(Level.SEVERE,"Error getting super groups for account of user",e);
		}
		return validUserGroups;
	}
	
	/**
	 * A non-null id takes precedence and the name is checked only when the id is null; a name
	 * matches if any super group has that name, and with both null the result is false.
	 */
	public boolean isSuperUserGroup(Long userGroupId, String userGroupName) throws Exception{
		Map<Long, String> ugIdNameMap = getSuperGroupsIdNameMap();
		if (userGroupId != null) {
			return ugIdNameMap.containsKey(userGroupId);
		} else if (userGroupName != null) {
			return ugIdNameMap.containsValue(userGroupName);
		}
		return false;
	}
	
	@Override
	public String getUserGroupName(Long userGroupID) throws Exception {
		if(isSuperUserGroup(userGroupID, null)) {
			return getSuperGroupsIdNameMap().get(userGroupID);
		}
		return super.getUserGroupName(userGroupID);
	}
	
}
