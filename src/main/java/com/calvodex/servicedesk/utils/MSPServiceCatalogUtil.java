/*
 * Reads and rewrites the account side of the service catalog. Lookup methods read the mapping
 * tables through DBUtilities and build JSON replies. A template's workflow for an account is found
 * by TEMPLATEID plus ACCOUNTID, with workflowAccount turning account 0 or "null" into the null
 * that marks the default workflow. updateConfigForServiceTemplate first removes the old workflow
 * with the private deleteWorkflow, then adds the workflow row, its stages and their approvers. It
 * is synchronized on the instance, so updates through the shared instance run one at a time.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service catalog by account: the accounts of a service template (TemplateAccountMapping) and
 * of a service category (ServiceAccountMapping), and the approval workflow of a template for an
 * account (ServiceTempAccMapping; no account: the template's default workflow) with its stages
 * (TempAccToApproveMapping) and their approvers (EscalateToN).
 */
public class MSPServiceCatalogUtil {

	private static MSPServiceCatalogUtil instance = null;

	public synchronized static MSPServiceCatalogUtil getInstance() {
		if (instance == null) {
			instance = new MSPServiceCatalogUtil();
		}
		return instance;
	}

	/**
	 * Builds an EQUAL criterion. A null value is passed through as is, which the code uses to
	 * select the default workflow's rows.
	 */
	private static Criteria eq(String table, String column, Object value) {
		return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
	}

	/** Account 0 stands for the default workflow, stored without account. */
	private static Long workflowAccount(Object accountId) {
		// Any type is read through its text: 12 or "12" give 12, while 0, "0", "null" and null
		// give null. Any other text that is not a number throws NumberFormatException.
		if (accountId == null || "0".equals(accountId.toString()) || "null".equals(accountId.toString())) {
			return null;
		}
		return Long.valueOf(accountId.toString());
	}

	public ArrayList getServiceCategoriesListForAccount(Long accountId) throws Exception {
		// Returns the SERVICEID values of the account's ServiceAccountMapping rows, copied into a
		// new list.
		return new ArrayList(DBUtilities.getInstance().getResultVector("ServiceAccountMapping", eq("ServiceAccountMapping", "ACCOUNTID", accountId), "SERVICEID"));
	}

	/** A template of the service catalog: one under a service category. */
	public boolean isCatalogTemplate(Long templateId) throws Exception {
		// A null id answers false without a query.
		return templateId != null && DBUtilities.getInstance().getResultObject("RequestTemplate_List", eq("RequestTemplate_List", "TEMPLATEID", templateId), "SERVICEID") != null;
	}

	/** Templates that have a default workflow. */
	public ArrayList getTemplatesWithDefaultWorkflow() throws Exception {
		return new ArrayList(DBUtilities.getInstance().getResultVector("ServiceTempAccMapping", eq("ServiceTempAccMapping", "ACCOUNTID", null), "TEMPLATEID"));
	}

	/** Ids of the user groups of the accounts. */
	public ArrayList getAccountsUserGroupsIds(Long templateId, ArrayList accounts) throws Exception {
		ArrayList groups = new ArrayList();
		if (accounts == null || accounts.isEmpty()) {
			return groups;
		}
		// templateId takes no part here. The groups of all listed accounts come from one IN query,
		// and duplicates are dropped in first-seen order, so accounts 1 and 2 sharing group 9
		// yield 9 once.
		for (Object id : DBUtilities.getInstance().getResultVector("UserGroupsAccMapping", new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), accounts.toArray(), QueryConstants.IN), "USERGROUPID")) {
			if (!groups.contains(id)) {
				groups.add(id);
			}
		}
		return groups;
	}

	/** Accounts of the template, by id and name; empty when it is for all accounts. */
	public Map getAccountsForServiceTemplate(String templateId) throws Exception {
		Map accounts = new LinkedHashMap();
		// The LinkedHashMap keeps the order in which AccountUtil returns the accounts. One name
		// lookup is made per account.
		for (Long accountId : AccountUtil.getInstance().getAccountsForTemplates(Long.valueOf(templateId), "Template")) {
			accounts.put(accountId, AccountUtil.getInstance().getAccountName(accountId));
		}
		return accounts;
	}

	/** The template's accounts (or the accounts of the input's "accounts") with their user groups. */
	public JSONArray getAccountsUserGroups(Object templateId, JSONObject inputJson) throws Exception {
		Map accounts = getAccountsForServiceTemplate(String.valueOf(templateId));
		// A template with no accounts is open to all, so the current user's accounts are used
		// instead.
		if (accounts.isEmpty()) {
			accounts = AccountUtil.getInstance().getAllAccounts(ServiceDeskUtil.getInstance().getUserId());
		}
		// When the input has an "accounts" array, only those ids are answered. An empty array
		// therefore yields an empty result, while no array means every account.
		JSONArray wanted = inputJson == null ? null : inputJson.optJSONArray("accounts");
		ArrayList wantedIds = new ArrayList();
		for (int i = 0; wanted != null && i < wanted.length(); i++) {
			wantedIds.add(wanted.getJSONObject(i).getLong("id"));
		}
		JSONArray result = new JSONArray();
		for (Object accountId : accounts.keySet()) {
			if (wanted != null && !wantedIds.contains(accountId)) {
				continue;
			}
			JSONArray groups = new JSONArray();
			DataObject mappings = DBUtilities.getInstance().getRows("UserGroupsAccMapping", eq("UserGroupsAccMapping", "ACCOUNTID", accountId));
			// containsTable guards accounts with no user groups, which then get an empty
			// user_groups array.
			if (mappings.containsTable("UserGroupsAccMapping")) {
				Iterator it = mappings.getRows("UserGroupsAccMapping");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					// is_super_group is true only when ISSUPERGROUP is Boolean TRUE, so null gives
					// false.
					groups.put(new JSONObject().put("id", row.get("USERGROUPID")).put("name", row.get("USERGROUPNAME")).put("is_super_group", Boolean.TRUE.equals(row.get("ISSUPERGROUP"))));
				}
			}
			result.put(new JSONObject().put("account", new JSONObject().put("id", accountId).put("name", accounts.get(accountId))).put("user_groups", groups));
		}
		return result;
	}

	private Row getWorkflowRow(Long templateId, Long accountId) throws Exception {
		// Both the template and the normalised account take part, so account 0 finds the
		// template's default workflow row.
		return DBUtilities.getInstance().getTheFirstRow("ServiceTempAccMapping", eq("ServiceTempAccMapping", "TEMPLATEID", templateId).and(eq("ServiceTempAccMapping", "ACCOUNTID", workflowAccount(accountId))));
	}

	/** The stages of the workflow with their approvers (users and organisation roles). */
	public JSONArray getSelectedApproversForServiceTemplate(Long templateId, Long accountId) throws Exception {
		JSONArray levels = new JSONArray();
		Row workflow = getWorkflowRow(templateId, accountId);
		if (workflow == null) {
			return levels;
		}
		// Stages hang on the workflow's TEMPACCMAPID. Each stage names an ESCALATETOID that groups
		// its approvers in EscalateToN.
		DataObject stages = DBUtilities.getInstance().getRows("TempAccToApproveMapping", eq("TempAccToApproveMapping", "TEMPACCMAPID", workflow.get("TEMPACCMAPID")));
		if (!stages.containsTable("TempAccToApproveMapping")) {
			return levels;
		}
		Iterator it = stages.getRows("TempAccToApproveMapping");
		while (it.hasNext()) {
			Row stage = (Row) it.next();
			JSONArray users = new JSONArray();
			JSONArray orgRoles = new JSONArray();
			DataObject approvers = DBUtilities.getInstance().getRows("EscalateToN", eq("EscalateToN", "ESCALATETOID", stage.get("ESCALATETOID")));
			if (approvers.containsTable("EscalateToN")) {
				Iterator ait = approvers.getRows("EscalateToN");
				while (ait.hasNext()) {
					Row approver = (Row) ait.next();
					// A row with ORGROLEID is an organisation role; any other row is a user, named
					// through getUserName.
					if (approver.get("ORGROLEID") != null) {
						orgRoles.put(new JSONObject().put("id", approver.get("ORGROLEID")));
					} else {
						Long userId = (Long) approver.get("USERID");
						users.put(new JSONObject().put("id", userId).put("name", ServiceDeskUtil.getInstance().getUserName(userId)));
					}
				}
			}
			// A missing stage name becomes "", so display_name is always a string.
			levels.put(new JSONObject().put("level", stage.get("STAGEID")).put("display_name", stage.get("STAGENAME") == null ? "" : stage.get("STAGENAME"))
					.put("approvers", new JSONObject().put("users", users).put("org_roles", orgRoles)));
		}
		return levels;
	}

	/** The settings of the workflow; empty when the template has none for the account. */
	public JSONObject getApprovalConfigurations(Long templateId, Long accountId) throws Exception {
		JSONObject config = new JSONObject();
		Row workflow = getWorkflowRow(templateId, accountId);
		if (workflow != null) {
			// Each flag is true only when stored as Boolean TRUE, and FIRSTRESPONSE is exposed as
			// any_can_approve. sla is added only when SLAID is set.
			config.put("all_should_approve", Boolean.TRUE.equals(workflow.get("ALLSHOULDAPPROVE")));
			config.put("any_can_approve", Boolean.TRUE.equals(workflow.get("FIRSTRESPONSE")));
			config.put("auto_approval_notification", Boolean.TRUE.equals(workflow.get("AUTOAPPROVAL")));
			config.put("assign_tech_after_approve", Boolean.TRUE.equals(workflow.get("ASSIGNTECHIFAPPROVED")));
			if (workflow.get("SLAID") != null) {
				config.put("sla", new JSONObject().put("id", workflow.get("SLAID")));
			}
		}
		return config;
	}

	/** Removes the workflows of the template for the accounts (a null entry: the default workflow). */
	public void deleteWorkflow(Long templateId, Object[] accountIds) throws Exception {
		// Each entry is normalised, so 0 or null deletes the default workflow. accountIds itself
		// must not be null.
		for (Object accountId : accountIds) {
			deleteWorkflow(templateId, eq("ServiceTempAccMapping", "ACCOUNTID", workflowAccount(accountId)));
		}
	}

	private void deleteWorkflow(Long templateId, Criteria accountCriteria) throws Exception {
		Criteria criteria = eq("ServiceTempAccMapping", "TEMPLATEID", templateId);
		// A null account criterion widens the delete to every workflow of the template.
		if (accountCriteria != null) {
			criteria = criteria.and(accountCriteria);
		}
		Vector mappingIds = DBUtilities.getInstance().getResultVector("ServiceTempAccMapping", criteria, "TEMPACCMAPID");
		if (mappingIds.isEmpty()) {
			return;
		}
		// The ESCALATETOID values are read from the stages before anything is deleted, since they
		// are the only link to the approver rows. Then the approvers go, then the stages, and last
		// the mapping rows.
		Criteria stagesCriteria = new Criteria(Column.getColumn("TempAccToApproveMapping", "TEMPACCMAPID"), mappingIds.toArray(), QueryConstants.IN);
		Vector escalateIds = DBUtilities.getInstance().getResultVector("TempAccToApproveMapping", stagesCriteria, "ESCALATETOID");
		if (!escalateIds.isEmpty()) {
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateIds.toArray(), QueryConstants.IN));
		}
		DataAccessUtil.getInstance().delete(stagesCriteria);
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ServiceTempAccMapping", "TEMPACCMAPID"), mappingIds.toArray(), QueryConstants.IN));
	}

	/**
	 * Replaces the workflow of the template for the account (or the default one for account 0; with
	 * deleteAllAccountBasedWFs every account's workflow goes too). approversMap holds
	 * "Stage<n>Approval" -> approver ids, an organisation role as "<id>_orgRoleId".
	 */
	public synchronized DataObject updateConfigForServiceTemplate(String accountId, String templateId, Long slaId, Boolean autoApprovalNotification, Boolean allShouldApprove, Boolean anyCanApprove, Boolean assignTechAfterApprove, HashMap approversMap, HashMap<Integer, String> levelNames, Boolean deleteAllAccountBasedWFs) throws Exception {
		Long template = Long.valueOf(templateId);
		Long account = workflowAccount(accountId);
		// With deleteAllAccountBasedWFs and account 0, every workflow of the template is removed.
		// Otherwise only this account's workflow goes, with 0 meaning the default one.
		deleteWorkflow(template, Boolean.TRUE.equals(deleteAllAccountBasedWFs) && account == null ? null : eq("ServiceTempAccMapping", "ACCOUNTID", account));
		DataObject workflowDO = DataAccessUtil.getInstance().constructDataObject();
		Row workflow = new Row("ServiceTempAccMapping");
		workflow.set("TEMPLATEID", template);
		workflow.set("ACCOUNTID", account);
		workflow.set("SLAID", slaId);
		workflow.set("AUTOAPPROVAL", Boolean.TRUE.equals(autoApprovalNotification));
		workflow.set("ALLSHOULDAPPROVE", Boolean.TRUE.equals(allShouldApprove));
		workflow.set("FIRSTRESPONSE", Boolean.TRUE.equals(anyCanApprove));
		workflow.set("ASSIGNTECHIFAPPROVED", Boolean.TRUE.equals(assignTechAfterApprove));
		workflowDO.addRow(workflow);
		// The workflow row is added before the stages because each stage takes its TEMPACCMAPID
		// from this row after the add.
		DataAccessUtil.getInstance().add(workflowDO);
		String maxId = DBUtilities.getInstance().getOneValue("SELECT MAX(ESCALATETOID) FROM EscalateToN");
		// New ESCALATETOID values start above the largest stored one. A maximum of 41 gives 42 for
		// the first stage and 43 for the next, and an empty table starts at 1.
		long escalateToId = (maxId == null || "null".equals(maxId)) ? 1L : Long.parseLong(maxId) + 1;
		DataObject stagesDO = DataAccessUtil.getInstance().constructDataObject();
		for (Object key : approversMap.keySet()) {
			// The level is the key's digits: "Stage2Approval" gives 2, which is both STAGEID and
			// the key into levelNames. A key without digits throws NumberFormatException.
			int level = Integer.parseInt(key.toString().replaceAll("\\D", ""));
			Row stage = new Row("TempAccToApproveMapping");
			stage.set("TEMPACCMAPID", workflow.get("TEMPACCMAPID"));
			stage.set("STAGEID", (long) level);
			stage.set("STAGENAME", levelNames == null ? null : levelNames.get(level));
			stage.set("ESCALATETOID", escalateToId);
			stagesDO.addRow(stage);
			// Each value must be a String array. "15_orgRoleId" stores organisation role 15, and a
			// plain "27" stores user 27.
			for (String approverId : (String[]) approversMap.get(key)) {
				Row approver = new Row("EscalateToN");
				approver.set("ESCALATETOID", escalateToId);
				if (approverId.endsWith("_orgRoleId")) {
					approver.set("ORGROLEID", Long.valueOf(approverId.substring(0, approverId.indexOf('_'))));
				} else {
					approver.set("USERID", Long.valueOf(approverId));
				}
				stagesDO.addRow(approver);
			}
			escalateToId++;
		}
		DataAccessUtil.getInstance().add(stagesDO);
		// The stage and approver rows are merged into the returned object, so the caller sees the
		// whole stored workflow.
		workflowDO.merge(stagesDO);
		return workflowDO;
	}
}
