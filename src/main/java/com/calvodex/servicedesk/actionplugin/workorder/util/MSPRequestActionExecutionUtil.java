/*
 * Adds account scoping to the request action execution utility. Rule queries are joined to an
 * account mapping table and limited to the site's account or to rules flagged for all accounts,
 * and their results are cached per module and account. Menu queries carry the same kind of
 * mapping, so a menu's account can be compared with a caller's account, and site names get their
 * account name appended. A single shared instance is built lazily by a holder class, which prefers
 * the implementation registered under a lookup key and falls back to a plain one.
 */
package com.calvodex.servicedesk.actionplugin.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.MSPDCCommonUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPRequestActionExecutionUtil extends RequestActionExecutionUtil {

	private static Logger logger = Logger.getLogger(MSPRequestActionExecutionUtil.class.getName());

	protected MSPRequestActionExecutionUtil() {
	}

	private static class ObjectHolder {
		public static MSPRequestActionExecutionUtil instance = null;

		static {
			try {
				ServiceDeskUtil.getInstance();
				instance = (MSPRequestActionExecutionUtil) ServiceDeskUtil.getUtilClassInstance(
						"REQUEST_ACTION_EXECUTION_UTIL", null);
				if (instance == null) {
					instance = new MSPRequestActionExecutionUtil();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to instantiate class for MSPRequestActionExecutionUtil:", e);
			}
		}
	}

	public static MSPRequestActionExecutionUtil getInstance() {
		return ObjectHolder.instance;
	}

	public JSONArray getRolesJSONArray(Map rolesTable) throws Exception {
		JSONArray rolesArray = new JSONArray();
		Iterator rolesIter = rolesTable.entrySet().iterator();
		while (rolesIter.hasNext()) {
			JSONObject rolesJSON = new JSONObject();
			Map.Entry roleEntry = (Map.Entry) rolesIter.next();
			// Entries whose value is one of these three role names are dropped; each kept entry
			// becomes an object with "id" from the key and "text" from the value.
			if (!"SDAccountManager".equals(roleEntry.getValue()) && !"SDPointOfContact".equals(roleEntry.getValue())
					&& !"SDGuest".equals(roleEntry.getValue())) {
				rolesJSON.put("id", roleEntry.getKey());
				rolesJSON.put("text", roleEntry.getValue());
				rolesArray.put(rolesJSON);
			}
		}
		return rolesArray;
	}

	public Vector getSiteVector(Vector vec) throws Exception {
		Vector siteVector = DBUtilities.getInstance().getResultVector("SDOrganization", null, "ORG_ID", "NAME", vec);
		int siz = siteVector.size();
		if (siz > 0) {
			// Relies on siteVector having the same order and size as vec, whose elements must be
			// numeric strings holding site IDs, or parsing throws; for example site name "North"
			// whose account is named "A1" becomes "North [ A1 ]".
			for (int i = 0; i < siz; i++) {
				String accName = AccountUtil.getInstance()
						.getAccountName(AccountUtil.getInstance().getAccountForSite(Long.parseLong((String) vec.get(i))));
				String siteName = (String) siteVector.get(i);
				siteVector.set(i, siteName + " [ " + accName + " ]");
			}
		}
		return siteVector;
	}

	@Override
	public JSONObject getAutoActionEditObj(HttpServletRequest request) throws Exception {
		JSONObject mainJson = super.getAutoActionEditObj(request);
		String action_id = request.getParameter("action_id");
		JSONArray accountsArray = AccountUtil.getInstance().getAccMappingList("RuleDefinition", "RULEID",
				"ALL_ACCOUNTS", "CustomTrigger", action_id, true, "Rule_ActionsAccountMapping", "RULE_ID", "ACCOUNTID");
		mainJson.put("accounts", accountsArray);
		return mainJson;
	}

	@Override
	public DataObject getActionTriggerDO(String module, Long siteId) throws Exception {
		// Without a site there is no account to scope by, so the parent's unscoped result is
		// returned and nothing is cached here.
		if (siteId == null) {
			return super.getActionTriggerDO(module, siteId);
		}
		Long accountId = AccountUtil.getInstance().getAccountForSite(siteId);
		// The cache key combines module and account, e.g. module "Request" and account 5 give
		// "Request_AUTOACTIONS_5", so sites of the same account share one entry.
		DataObject actionTriggerDO = (DataObject) SDCacheUtil.getFromCache(module + "_AUTOACTIONS_" + accountId);
		if (actionTriggerDO == null) {
			SelectQueryImpl sq;
			try {
				sq = constructAndFetchRuleSelectQry(module, accountId);
				actionTriggerDO = DataAccessUtil.getInstance().get(sq);
				List tableNames = getTableNamesForRuleDefDO();
				tableNames.add("Rule_ActionsAccountMapping");
				SDCacheUtil.addToCache(module + "_AUTOACTIONS_" + accountId, actionTriggerDO, tableNames);
			} catch (Exception ex) {
				// A failed query is only printed; nothing is cached and the method returns null,
				// so the next call queries again.
				ex.printStackTrace();
			}
		}
		return actionTriggerDO;
	}

	@Override
	protected Criteria getModuleCriteria() {
		Criteria existingCri = super.getModuleCriteria();
		return MSPDCCommonUtil.excludeUnimplementedMenus(existingCri);
	}

	@Override
	public SelectQueryImpl constructAndFetchRuleSelectQry(String module, Long accountId) {
		SelectQueryImpl sq = super.constructAndFetchRuleSelectQry(module, accountId);
		// A null account keeps the parent query unchanged, with no join and no account filter.
		if (accountId == null) {
			return sq;
		}
		// Links each rule's RULEID to the mapping table's RULE_ID so the criteria below can test
		// the rule's mapped account.
		sq.addJoin(new Join("RuleDefinition", "Rule_ActionsAccountMapping", new String[] { "RULEID" },
				new String[] { "RULE_ID" }, 1));
		// Matches rules mapped to this account, or rules whose ALL_ACCOUNTS flag is true whatever
		// their mapping.
		Criteria acc_crit = new Criteria(Column.getColumn("Rule_ActionsAccountMapping", "ACCOUNTID"), accountId, 0);
		acc_crit = acc_crit
				.or(new Criteria(Column.getColumn("RuleDefinition", "ALL_ACCOUNTS"), Boolean.valueOf(true), 0));
		// ANDed onto the parent's criteria, so the parent's module filter still applies; this
		// expects the parent query to already have criteria.
		sq.setCriteria(sq.getCriteria().and(acc_crit));
		return sq;
	}

	@Override
	public List getTableNamesForRuleDefDO() {
		List tableNames = super.getTableNamesForRuleDefDO();
		tableNames.add("Rule_ActionsAccountMapping");
		return tableNames;
	}

	@Override
	public JSONObject getAllMenuDetails() throws Exception {
		// The caller's map is saved first and put back in finally, so it is restored even when the
		// parent call throws.
		HashMap resources = MSPThreadLocal.get();
		try {
			// Temporarily replace the thread-local map while fetching all menus; restored afterwards
			HashMap accMap = new HashMap();
			accMap.put("1", "0");
			MSPThreadLocal.set(accMap);
			return super.getAllMenuDetails();
		} finally {
			MSPThreadLocal.set(resources);
		}
	}

	@Override
	public SelectQueryImpl getMenuItemsSelectQuery() throws Exception {
		SelectQueryImpl sq = super.getMenuItemsSelectQuery();
		String[] joinCol11 = { "MENUID" };
		// Joins menus to their account mapping on MENUID and selects all mapping columns so
		// addAccountDetailsToMenu can read ACCOUNTID from the result.
		Join join1 = new Join("MenuAction", "MenuActionAccountMapping", joinCol11, joinCol11, 1);
		sq.addJoin(join1);
		sq.addSelectColumn(Column.getColumn("MenuActionAccountMapping", "*"));
		return sq;
	}

	@Override
	public boolean isMenuOfService(JSONObject menuDetails, Long serviceId, Long accountId) {
		boolean isMenuOfService = super.isMenuOfService(menuDetails, serviceId, accountId);

		if (isMenuOfService) {
			// This can only turn a parent true into false: with accountId 7 and a menu accountid
			// of 9 the result is false, while a null accountId or a menu without accountid keeps
			// the parent's answer.
			if (accountId != null && menuDetails.has("accountid")) {
				isMenuOfService = accountId.equals(menuDetails.getLong("accountid"));
			}
		}
		return isMenuOfService;
	}

	public JSONObject addAccountDetailsToMenu(DataObject menuListDO, Row menuRow, JSONObject menuJSON) throws Exception {
		// Menus with no mapping row get no "accountid" key, which isMenuOfService treats as not
		// limited to an account.
		Row menuActionAccountMappingRow = menuListDO.getRow("MenuActionAccountMapping", menuRow);
		if (menuActionAccountMappingRow != null) {
			menuJSON.put("accountid", menuActionAccountMappingRow.getLong("ACCOUNTID"));
		}
		return menuJSON;
	}

	protected Vector getValueVectorForCriteria(Vector vector, int criteria, String module) throws Exception {
		Vector valueVec = new Vector();
		// Only criteria 201, approval status, is handled; any other value returns an empty vector.
		switch (criteria) {
			// approval status criteria
			case 201:
				valueVec = DBUtilities.getInstance().getResultVector("ApprovalStatusDefinition", null, "STATUSID", "STATUSNAME", vector);
				break;
		}
		return valueVec;
	}
}
