/*
 * Answers MSP account questions for the desk: which account owns a request, asset, purchase order,
 * change or other item, and which users, categories, sites, departments and queues belong to given
 * accounts. It also reports which billing actions the current user may take. Most single lookups
 * go through the private value helper, while the list builders share idNames, categoryCriteria and
 * accountSitesCriteria to build sub-query criteria. Permission checks read GlobalConfig or test
 * roles, and SDAdmin passes every role check. The current account is per-thread state in
 * MSPThreadLocal, written by setAccountInThreadLocal or setThreadLocal and read by
 * modifyProjectScopeSQL.
 */
package com.adventnet.mspdesk.util;

import static com.adventnet.mspdesk.util.AccountUtil.eq;
import static com.adventnet.mspdesk.util.AccountUtil.in;
import static com.adventnet.mspdesk.util.AccountUtil.toLong;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.MSPDeskUtilStub;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Desk-wide MSP logic: the account of requests, assets, purchase orders and users, account
 * scoping of lists, and the billing permissions of the current user. The platform knows this
 * class as MSPDeskUtilStub; ObjectHolder holds the one instance.
 */
public class MSPDeskUtil extends MSPDeskUtilStub {

    /**
     * In this class, the logger is used only to record failures while reading a rule's accounts.
     */
    static Logger logger = Logger.getLogger(MSPDeskUtil.class.getName());

    /**
     * A per-thread flag that starts as FALSE on every thread. setMspEnableCallMadeForECMSP changes
     * only the calling thread's copy.
     */
    private static final ThreadLocal<Boolean> MSP_ENABLE_CALL_MADE = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Every call returns the same object, read from ObjectHolder.instance; no instance is built
     * here.
     */
    public static MSPDeskUtil getInstance() {
        return ObjectHolder.instance;
    }

    /**
     * Shared by the single-value lookups below. It reads one column of the row that matches the
     * criteria from the table and converts it with toLong.
     */
    private static Long value(String table, Criteria criteria, String column) throws Exception {
        return toLong(DBUtilities.getInstance().getResultObject(table, criteria, column));
    }

    /** idColumn -> nameColumn of the table's rows matching the criteria, in name order. */
    private static LinkedHashMap idNames(SelectQuery sq, String table, String idColumn, String nameColumn) throws Exception {
        // A LinkedHashMap keeps insertion order, which is the query's ascending name order, so
        // callers iterate the entries sorted by name.
        LinkedHashMap map = new LinkedHashMap();
        // This changes the caller's query: all columns of the table and an ascending sort on the
        // name column are added before it runs.
        sq.addSelectColumn(Column.getColumn(table, "*"));
        sq.addSortColumn(new SortColumn(Column.getColumn(table, nameColumn), true));
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        // When no row matches, the DataObject has no such table, and the method returns an empty
        // map.
        if (dobj.containsTable(table)) {
            Iterator it = dobj.getRows(table);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                map.put(row.get(idColumn), row.get(nameColumn));
            }
        }
        return map;
    }

    private static boolean hasRole(String role) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // SDAdmin always passes. For example, hasRole("MarkWorklogBilled") is true for an SDAdmin
        // user who lacks MarkWorklogBilled.
        return sdUtil.isUserContainsRole("SDAdmin") || sdUtil.isUserContainsRole(role);
    }

    // ---------------------------------------------------------------- settings and permissions

    public boolean getGlobalconfigBooleanValue(String category, String parameter) throws Exception {
        // Delegates fully to ServiceDeskUtil and has no fallback value, unlike the three-argument
        // overload below.
        return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral(category, parameter);
    }

    /** The setting, or defaultValue when it is not set. */
    public boolean getGlobalconfigBooleanValue(String category, String parameter, boolean defaultValue) throws Exception {
        Object value = DBUtilities.getInstance().getResultObject("GlobalConfig", eq("GlobalConfig", "CATEGORY", category).and(eq("GlobalConfig", "PARAMETER", parameter)), "PARAMVALUE");
        // The default applies only when no value is found. Any stored text other than a
        // case-insensitive "true" gives false, so "yes" yields false even when defaultValue is
        // true.
        return (value == null) ? defaultValue : Boolean.parseBoolean(value.toString());
    }

    public boolean allowRequesterAcrossAccount() throws Exception {
        // This setting and the three below all read GlobalConfig through the defaulting overload,
        // so a missing row means false.
        return getGlobalconfigBooleanValue("RequesterFeatures", "ALLOW_REQUESTER_ACROSS_ACCOUNT", false);
    }

    public boolean canChangeContractAtWorklogLevel() throws Exception {
        return getGlobalconfigBooleanValue("Worklog", "ChangeContractAtWorklogLevel", false);
    }

    public boolean getGeneralTaskAccountMandatory() throws Exception {
        return getGlobalconfigBooleanValue("Task", "GeneralTaskAccountMandatory", false);
    }

    public boolean isFirstRespChecked(String module) throws Exception {
        // The module name is used as the GlobalConfig category. For example,
        // isFirstRespChecked("Request") reads category "Request", parameter "FirstResponse".
        return getGlobalconfigBooleanValue(module, "FirstResponse", false);
    }

    public boolean canModifyIsBillableWorkLogField() throws Exception {
        // This permission and the four after it are granted to SDAdmin or to a holder of the named
        // role, through hasRole.
        return hasRole("ModifyBillableWorklog");
    }

    public boolean hasAddBillingContractPermission() throws Exception {
        return hasRole("AddBillingContract");
    }

    public boolean hasPermissionToAssociateContract() throws Exception {
        return hasRole("AssociateBillingContract");
    }

    public boolean hasPermissionToMarkAWorklogBilled() throws Exception {
        return hasRole("MarkWorklogBilled");
    }

    public boolean hasPermissionToViewAssociatedBillingContract() throws Exception {
        return hasRole("ViewBillingContract");
    }

    /** True when the current user works on some accounts only (not SDAdmin). */
    public boolean canUserViewAllAccountsInAPIContext() throws Exception {
        // Returns true only when the current user holds SDAdmin. Every other user gets false,
        // however many accounts they work on.
        return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
    }

    public boolean isAccountScopingNeededForV3API(boolean forList) throws Exception {
        // Scoping is needed only under an MSP license, and only for users without SDAdmin.
        return ServiceDeskUtil.isMSPLicense() && !canUserViewAllAccountsInAPIContext();
    }

    /** Whether the current user may work on the item of the module (its account). */
    public boolean isUserAuthorised(String itemId, String module) throws Exception {
        // The account is looked up in the module's mapping table through getEntityAccountID. For
        // module "change", for example, that is ChangeAccountMapping by CHANGEID.
        Long accountId = getEntityAccountID(module, toLong(itemId));
        // An item whose lookup yields no account is open to every user. Otherwise AccountUtil
        // decides whether the user may work on that account.
        return accountId == null || AccountUtil.getInstance().isUserPermittedForAccount(accountId, module);
    }

    /** Role id of the account managers' role. */
    public Long getAccountManagersRoleId() throws Exception {
        // Looked up by the fixed role name SDAccountManager.
        return value("AaaRole", eq("AaaRole", "NAME", "SDAccountManager"), "ROLE_ID");
    }

    // ---------------------------------------------------------------- thread local

    /** Sets the thread's account; returns the one it replaces. */
    public String setAccountInThreadLocal(String accountId) {
        // The account is stored under key "1" of the map held in MSPThreadLocal. The map is read,
        // changed and set back, so its other keys are kept.
        HashMap map = MSPThreadLocal.get();
        Object previous = map.put("1", accountId);
        MSPThreadLocal.set(map);
        // The previous value is returned so the caller can restore it afterwards. For example,
        // setting "12" over "7" returns "7". Passing null stores a null value under the key.
        return (previous == null) ? null : previous.toString();
    }

    /** Sets the thread's account to the account of the site. */
    public void setThreadLocal(long siteId) throws Exception {
        // The site's account comes from AccountUtil. When the site has none, null is stored as the
        // thread's account.
        Long accountId = AccountUtil.getInstance().getAccountForSite(siteId);
        setAccountInThreadLocal(accountId == null ? null : accountId.toString());
    }

    public Long getCurrentAccountForECMSP() {
        return MSPThreadLocal.getAccountId();
    }

    public void setMspEnableCallMadeForECMSP(boolean made) {
        MSP_ENABLE_CALL_MADE.set(made);
    }

    // ---------------------------------------------------------------- accounts of things

    /** The named notification's content column for the account (NotificationContent by NotifyRulesAccountMapping); "" when none. */
    public String getNotificationContent(String notificationName, Column contentColumn, Long accountId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("NotificationContent"));
        // The join ties each content row to its account mapping, matching NOTIFICATIONCONTENTID to
        // NOTIFICATIONID, so only content mapped to the account qualifies.
        sq.addJoin(new Join("NotificationContent", "NotifyRulesAccountMapping", new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONID"}, 2));
        sq.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        sq.setCriteria(eq("NotificationContent", "NAME", notificationName).and(eq("NotifyRulesAccountMapping", "ACCOUNTID", accountId)));
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        // The column is read by name from the first matching row. A missing table or a null value
        // gives "" rather than null.
        Object content = dobj.containsTable("NotificationContent") ? dobj.getFirstValue("NotificationContent", contentColumn.getColumnName()) : null;
        return (content == null) ? "" : content.toString();
    }

    public Long getWOAccountId(Long workOrderId) throws Exception {
        return value("WorkOrderAccountMapping", eq("WorkOrderAccountMapping", "WORKORDERID", workOrderId), "ACCOUNTID");
    }

    public Long getSiteForWorkOrder(Long workOrderId) throws Exception {
        return value("WorkOrder", eq("WorkOrder", "WORKORDERID", workOrderId), "SITEID");
    }

    public Long getAssetAccountID(Long assetId) throws Exception {
        // The asset's own account mapping takes priority over its site.
        Long accountId = value("ResourceAccountMapping", eq("ResourceAccountMapping", "RESOURCEID", assetId), "ACCOUNTID");
        if (accountId == null) {
            // Fallback for an unmapped asset: the account of the asset's site. For example, an
            // asset on site 4 with no ResourceAccountMapping row gets site 4's account.
            accountId = AccountUtil.getInstance().getAccountForSite(value("Resources", eq("Resources", "RESOURCEID", assetId), "SITEID"));
        }
        return accountId;
    }

    public Long getAccountIdFromResourceMapping(String resourceId) throws Exception {
        // String form of getAssetAccountID: the id is converted with toLong, and the same site
        // fallback applies.
        return getAssetAccountID(toLong(resourceId));
    }

    public Long getPOAccountId(Long poId) throws Exception {
        return value("PurchaseOrderAccountMapping", eq("PurchaseOrderAccountMapping", "PURCHASEORDERID", poId), "ACCOUNTID");
    }

    /** Account of a change, problem, contract... (its <Entity>AccountMapping table; a release's is ReleaseDetails.ACCOUNTID). */
    public Long getEntityAccountID(String entity, Long entityId) throws Exception {
        if (entity == null || entityId == null) {
            return null;
        }
        // The table name is derived from the entity name. "change" gives ChangeAccountMapping,
        // "problem" gives ProblemAccountMapping, and any case of "release" gives ReleaseDetails.
        // An empty entity name throws StringIndexOutOfBoundsException at charAt(0).
        String table = "release".equalsIgnoreCase(entity) ? "ReleaseDetails" : Character.toUpperCase(entity.charAt(0)) + entity.substring(1) + "AccountMapping";
        // The id column is always the upper-cased entity name plus "ID". For example, "change"
        // gives CHANGEID and "release" gives RELEASEID.
        return value(table, eq(table, entity.toUpperCase() + "ID", entityId), "ACCOUNTID");
    }

    /** Approvers limited to the users of the account: its technicians and its requesters. */
    public Criteria getApproverAccountScopingCriteria(String entity, Long accountId) throws Exception {
        if (accountId == null) {
            // With no account, callers get null instead of a criterion.
            return null;
        }
        // The account's technicians are copied into a new list, so that its requesters can be
        // appended to it below.
        List<Long> users = new ArrayList<Long>(AccountUtil.getInstance().getAccountTechIds(new Long[]{accountId}, null));
        DataObject reqDO = DataAccessUtil.getInstance().get("RequesterAccountMapping", eq("RequesterAccountMapping", "ACCOUNTID", accountId));
        if (reqDO.containsTable("RequesterAccountMapping")) {
            Iterator it = reqDO.getRows("RequesterAccountMapping");
            while (it.hasNext()) {
                // A user who is both technician and requester of the account appears twice. That
                // is harmless inside an IN criterion.
                users.add(toLong(((Row) it.next()).get("USERID")));
            }
        }
        // Adding -1 keeps the IN list non-empty, so an account with neither technicians nor
        // requesters still yields a valid criterion.
        users.add(-1L);
        return in("SDUser", "USERID", users.toArray(new Long[0]));
    }

    /** Problem and change of a link must be of one account. */
    public boolean checkproblemchangeaccountrestriction(Long changeId, Long problemId) throws Exception {
        Long changeAccount = getEntityAccountID("change", changeId);
        Long problemAccount = getEntityAccountID("problem", problemId);
        // The check passes when either side has no account. For example, a change in account 3
        // with an unmapped problem gives true, while accounts 3 and 5 give false.
        return changeAccount == null || problemAccount == null || changeAccount.equals(problemAccount);
    }

    /** Account of the first address whose mail domain is an account's (EMailDomainAccountMapping). */
    public Long getAccountIdForEmailAddresses(String addresses) throws Exception {
        if (addresses == null) {
            return null;
        }
        for (String address : addresses.split("[,;\\s]+")) {
            int at = address.lastIndexOf('@');
            if (at < 0) {
                // Tokens without "@", such as display names or an empty input string, are skipped.
                continue;
            }
            String domain = address.substring(at + 1).replaceAll("[>\"']", "").trim();
            Long accountId = toLong(DBUtilities.getInstance().getResultObject("EMailDomainAccountMapping", new Criteria(Column.getColumn("EMailDomainAccountMapping", "MAILDOMAIN"), domain, QueryConstants.EQUAL, false), "ACCOUNTID"));
            if (accountId != null) {
                // Addresses are tried in their given order, and the first domain mapped to an
                // account wins.
                return accountId;
            }
        }
        return null;
    }

    /** Account of the requester with this login name. */
    public Long getAccountIdForRequester(String userName) throws Exception {
        // The login name is turned into a user id, and the requester account of that user is
        // returned.
        Long userId = value("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, QueryConstants.EQUAL, false), "USER_ID");
        return AccountUtil.getInstance().getRequesterAccount(userId);
    }

    /** Account whose mail server sends the mail: the queue's site account, else the user's account. */
    public Long getAccountIdOfOutgoingServer(Object queueId, Object toAddress, Object ccAddress, Object userId) throws Exception {
        Long accountId = null;
        if (toLong(queueId) != null) {
            // The support group's site account is tried first.
            accountId = AccountUtil.getInstance().getAccountForSite(value("QueueDefinition", eq("QueueDefinition", "QUEUEID", toLong(queueId)), "SITEID"));
        }
        // The user's requester account is consulted only when the queue gave no account.
        if (accountId == null && toLong(userId) != null) {
            accountId = AccountUtil.getInstance().getRequesterAccount(toLong(userId));
        }
        return accountId;
    }

    public boolean isMSPRequester(Long userId) throws Exception {
        return AccountUtil.getInstance().isMSPUser(userId);
    }

    /** Whether the address is the support mail address of an incoming mail server. */
    public boolean isConfiguredInIncomingMailServer(String mailAddress) throws Exception {
        // A null or blank address returns false without querying. Otherwise the trimmed address is
        // compared.
        if (mailAddress == null || "".equals(mailAddress.trim())) {
            return false;
        }
        return DBUtilities.getInstance().getResultObject("MailServerSettings", new Criteria(Column.getColumn("MailServerSettings", "EMAILADDRESS"), mailAddress.trim(), QueryConstants.EQUAL, false), "EMAILADDRESS") != null;
    }

    public JSONObject getAccountJSON(Long accountId) throws Exception {
        JSONObject json = new JSONObject();
        // Produces the {"id", "name"} shape used by the rule account arrays and the user list
        // rows.
        json.put("id", accountId);
        json.put("name", AccountUtil.getInstance().getAccountName(accountId));
        return json;
    }

    /** Under SCP, the alias URL may not be a portal's URL. True when it clashes. */
    public boolean validateCxportalAndPortalUrls(JSONObject inputJSON) throws Exception {
        String alias = inputJSON.optString("alias_url", null);
        // A missing or empty alias_url means no clash, so the method returns false.
        if (alias == null || "".equals(alias)) {
            return false;
        }
        // There is a clash when the alias is an account's login URL or its login web URL.
        return AccountUtil.getInstance().getAccountForLoginUrl(alias) != null || AccountUtil.getInstance().getAccountForLoginWebUrl(alias) != null;
    }

    // ---------------------------------------------------------------- templates and items

    /** Accounts of the request template; null when it is not tied to accounts (for all accounts). */
    public ArrayList<Long> getAccountsForTemplate(Long templateId) throws Exception {
        ArrayList<Long> accounts = MSPAGMappingUtil.getInstance("request_template").getAccountsForTemplate(templateId);
        // Null stands for "all accounts", both when there are no mapping rows and when the list
        // holds MSPTemplateUtil.ALL_ACCOUNTS. For example, [ALL_ACCOUNTS, 7] yields null.
        return (accounts.isEmpty() || accounts.contains(MSPTemplateUtil.ALL_ACCOUNTS)) ? null : accounts;
    }

    /**
     * Accounts of an item: none (null) when its all-accounts column is set, else the accounts
     * of its mapping table rows.
     */
    public ArrayList<Long> getAccountsForItem(String itemTable, String itemIdCol, String allAccountsColumn, String id, String mappingTable, String mappingIdCol, String accountColumn) throws Exception {
        Long itemId = toLong(id);
        // With a null allAccountsColumn, the all-accounts check is skipped and only mapping rows
        // are read.
        if (allAccountsColumn != null) {
            Object all = DBUtilities.getInstance().getResultObject(itemTable, eq(itemTable, itemIdCol, itemId), allAccountsColumn);
            if (all != null && Boolean.parseBoolean(all.toString())) {
                ArrayList<Long> global = new ArrayList<Long>();
                // "All accounts" is signalled by a list holding a single null element, not by a
                // null return. Callers must test for that element.
                global.add(null);
                return global;
            }
        }
        ArrayList<Long> accounts = new ArrayList<Long>();
        DataObject dobj = DataAccessUtil.getInstance().get(mappingTable, eq(mappingTable, mappingIdCol, itemId));
        if (dobj.containsTable(mappingTable)) {
            Iterator it = dobj.getRows(mappingTable);
            while (it.hasNext()) {
                accounts.add(toLong(((Row) it.next()).get(accountColumn)));
            }
        }
        // Items with neither the all-accounts flag nor mapping rows give an empty list.
        return accounts;
    }

    /** Accounts of a field-and-form rule (RuleAccountMapping) as [{id, name}]. */
    public JSONArray getAccountsForRuleJSONArray(String ruleId) {
        JSONArray array = new JSONArray();
        try {
            DataObject dobj = DataAccessUtil.getInstance().get("RuleAccountMapping", eq("RuleAccountMapping", "RULEID", toLong(ruleId)));
            if (dobj.containsTable("RuleAccountMapping")) {
                Iterator it = dobj.getRows("RuleAccountMapping");
                while (it.hasNext()) {
                    Long accountId = toLong(((Row) it.next()).get("ACCOUNTID"));
                    array.put(getAccountJSON(accountId));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to read accounts of rule " + ruleId, e);
        }
        return array;
    }

    /** The template field JSON with the rule's account (set by the FAFR handler) added. */
    public JSONObject getRuleFieldJSON(String module, String templateId, JSONObject fieldJSON, HttpServletRequest request) throws Exception {
        // The ruleAccountID request parameter is copied into the caller's field JSON, which is
        // changed in place. A null request, a null JSON or a missing parameter leaves it
        // untouched.
        String accountId = (request == null) ? null : request.getParameter("ruleAccountID");
        if (fieldJSON != null && accountId != null) {
            fieldJSON.put("ruleAccountID", accountId);
        }
        return fieldJSON;
    }

    /** Whether the request template has a workflow for the account (ServiceTempAccMapping). */
    public boolean isWFConfiguredForAccount(Long accountId, Long templateId) throws Exception {
        // True only when a mapping row links this template and this account.
        return DBUtilities.getInstance().getResultObject("ServiceTempAccMapping", eq("ServiceTempAccMapping", "TEMPLATEID", templateId).and(eq("ServiceTempAccMapping", "ACCOUNTID", accountId)), "TEMPACCMAPID") != null;
    }

    private Criteria categoryCriteria(Long[] accountIds, boolean withGlobal) {
        SelectQueryImpl sub = new SelectQueryImpl(Table.getTable("CategoryAccountMapping"));
        sub.addSelectColumn(Column.getColumn("CategoryAccountMapping", "CATEGORYID"));
        // The sub-query selects the ids of categories mapped to any of the given accounts.
        sub.setCriteria(in("CategoryAccountMapping", "ACCOUNTID", accountIds));
        Criteria crit = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), new com.adventnet.ds.query.DerivedColumn("CATEGORYID", sub), QueryConstants.IN);
        if (withGlobal) {
            SelectQueryImpl mapped = new SelectQueryImpl(Table.getTable("CategoryAccountMapping"));
            mapped.addSelectColumn(Column.getColumn("CategoryAccountMapping", "CATEGORYID"));
            // withGlobal also admits categories that have no mapping row at all. For example, with
            // A mapped to 3, B mapped to 5 and C unmapped, accounts [3] give A and C.
            crit = crit.or(new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), new com.adventnet.ds.query.DerivedColumn("CATEGORYID", mapped), QueryConstants.NOT_IN));
        }
        return crit;
    }

    /** Category id -> name of the accounts' categories (and of the unmapped ones with withGlobal). */
    public Map getCategoryHash(Long[] accountIds, boolean withGlobal, boolean activeOnly) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
        sq.setCriteria(categoryCriteria(accountIds, withGlobal));
        return idNames(sq, "CategoryDefinition", "CATEGORYID", "CATEGORYNAME");
    }

    public Map getSubCategoryHash(Long[] accountIds, boolean withGlobal, boolean activeOnly) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
        // The join brings in CategoryDefinition, so the category criterion can filter
        // sub-categories by their parent category.
        sq.addJoin(new Join("SubCategoryDefinition", "CategoryDefinition", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, 2));
        sq.setCriteria(categoryCriteria(accountIds, withGlobal));
        return idNames(sq, "SubCategoryDefinition", "SUBCATEGORYID", "NAME");
    }

    public Map getItem(Long[] accountIds, boolean withGlobal) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ItemDefinition"));
        sq.addJoin(new Join("ItemDefinition", "SubCategoryDefinition", new String[]{"SUBCATEGORYID"}, new String[]{"SUBCATEGORYID"}, 2));
        // Items reach CategoryDefinition through their sub-category, so the same category
        // criterion filters them.
        sq.addJoin(new Join("SubCategoryDefinition", "CategoryDefinition", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, 2));
        sq.setCriteria(categoryCriteria(accountIds, withGlobal));
        return idNames(sq, "ItemDefinition", "ITEMID", "NAME");
    }

    /** The map turned round (value -> key), in the order of the values: id -> name gives name -> id by name. */
    public Map sortMapByValue(Map map) {
        Map byValue = new LinkedHashMap();
        // Keys are visited in the order returned by sortByValue, and each value becomes a key of
        // the result. Equal values collapse into one entry holding the later key. For example,
        // {1:"A", 2:"A"} keeps a single "A".
        for (Object key : AccountUtil.getInstance().sortByValue(new HashMap(map), true).keySet()) {
            byValue.put(map.get(key), key);
        }
        return byValue;
    }

    // ---------------------------------------------------------------- departments, sites, users

    private Criteria accountSitesCriteria(String table, Long[] accountIds) {
        SelectQueryImpl sub = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
        sub.addSelectColumn(Column.getColumn("AccountSiteMapping", "SITEID"));
        sub.setCriteria(in("AccountSiteMapping", "ACCOUNTID", accountIds));
        // Limits any table that has a SITEID column to the sites mapped to the given accounts.
        // Departments and support groups both use this.
        return new Criteria(Column.getColumn(table, "SITEID"), new com.adventnet.ds.query.DerivedColumn("SITEID", sub), QueryConstants.IN);
    }

    public DataObject getDepartmentsForAccountsDO(Long[] accountIds) throws Exception {
        return DataAccessUtil.getInstance().get("DepartmentDefinition", accountSitesCriteria("DepartmentDefinition", accountIds));
    }

    public List getDepartmentIDsForAccounts(Long[] accountIds) throws Exception {
        List ids = new ArrayList();
        DataObject dobj = getDepartmentsForAccountsDO(accountIds);
        if (dobj.containsTable("DepartmentDefinition")) {
            Iterator it = dobj.getRows("DepartmentDefinition");
            while (it.hasNext()) {
                // Collects only the DEPTID of each department on the accounts' sites.
                ids.add(((Row) it.next()).get("DEPTID"));
            }
        }
        return ids;
    }

    /** First department of the account's default site. */
    public Long getDefaultDepartmentForAccount(Long accountId) throws Exception {
        Long siteId = AccountUtil.getInstance().getDefaultSiteForAccount(accountId);
        // An account without a default site gives null. Otherwise the first department row of that
        // site is returned.
        return (siteId == null) ? null : value("DepartmentDefinition", eq("DepartmentDefinition", "SITEID", siteId), "DEPTID");
    }

    public Long getDeptIDfromDeptName(String deptName) throws Exception {
        return value("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), deptName, QueryConstants.EQUAL, false), "DEPTID");
    }

    /** The site's "Unassigned" department. */
    public Long getUnassignedDepartmentForSite(Long siteId) throws Exception {
        // Matches the department named exactly "Unassigned" on the given site.
        return value("DepartmentDefinition", eq("DepartmentDefinition", "SITEID", siteId).and(eq("DepartmentDefinition", "DEPTNAME", "Unassigned")), "DEPTID");
    }

    /** Technician id -> name of the technicians of the site (UserSiteMapping). */
    public HashMap getTechniciansForSite(Long siteId) throws Exception {
        HashMap techs = new HashMap();
        DataObject dobj = DataAccessUtil.getInstance().get("UserSiteMapping", eq("UserSiteMapping", "SITEID", siteId));
        if (dobj.containsTable("UserSiteMapping")) {
            Iterator it = dobj.getRows("UserSiteMapping");
            while (it.hasNext()) {
                Long userId = toLong(((Row) it.next()).get("USERID"));
                // Site mappings also cover non-technicians, so each user is checked, and only
                // technicians are kept, with their names.
                if (ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
                    techs.put(userId, ServiceDeskUtil.getInstance().getUserName(userId));
                }
            }
        }
        return techs;
    }

    /** Site id -> name of the sites the user works in (all sites of his accounts when unlimited). */
    public Map getUserSites(Long userId) throws Exception {
        AccountUtil accountUtil = AccountUtil.getInstance();
        // The user's accounts are turned into an array and passed on, together with the user, to
        // AccountUtil, which resolves their sites.
        return accountUtil.getSitesForAccounts((Long[]) accountUtil.getUserAccounts(userId).toArray(new Long[0]), userId, false);
    }

    /** The user of the account with this name or mail address (AaaUser, AaaContactInfo). */
    public Long getUserIdForUserNameSite(String loginName, String userName, Long siteId, Long accountId, String email) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        sq.addJoin(new Join("AaaUser", "RequesterAccountMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
        sq.addJoin(new Join("AaaUser", "TechnicianAccountMapping", new String[]{"USER_ID"}, new String[]{"TECHNICIANID"}, 1));
        sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
        Criteria crit;
        // A given mail address decides the match on its own, through the contact-info joins.
        // Otherwise the user is matched by first name.
        if (email != null && !"".equals(email)) {
            sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
            sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 2));
            crit = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), email, QueryConstants.EQUAL, false);
        } else {
            crit = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userName, QueryConstants.EQUAL, false);
        }
        if (accountId != null) {
            // With an account, the user must be mapped to it either as a requester or as a
            // technician.
            crit = crit.and(eq("RequesterAccountMapping", "ACCOUNTID", accountId).or(eq("TechnicianAccountMapping", "ACCOUNTID", accountId)));
        }
        sq.setCriteria(crit);
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        // With several matches, only the first row's USER_ID is returned. No match gives null.
        return dobj.containsTable("AaaUser") ? toLong(dobj.getFirstValue("AaaUser", "USER_ID")) : null;
    }

    /** Sets the column of the table's row(s) matching the criteria column. */
    public void changeColumn(String table, String column, Column criteriaColumn, Object value, Long id) throws Exception {
        UpdateQuery upd = new UpdateQueryImpl(table);
        upd.setUpdateColumn(column, value);
        // Every row whose criteria column equals id receives the value.
        upd.setCriteria(new Criteria(criteriaColumn, id, QueryConstants.EQUAL));
        DataAccessUtil.getInstance().update(upd);
    }

    /** Adds the user's account to a row of the user list. */
    public void modifyGetAllUserJson(DataObject userDO, Row row, List<String> searchOptions, HashMap userJson) throws Exception {
        Long userId = toLong(row.get("USERID"));
        // Only a requester account is added. Users without one keep the row JSON unchanged.
        Long accountId = AccountUtil.getInstance().getRequesterAccount(userId);
        if (accountId != null) {
            userJson.put("account", getAccountJSON(accountId));
        }
    }

    /** Support groups (QueueDefinition) id -> name, of the accounts' sites (all when null). */
    public Map getQueueListForAccounts(Long[] accountIds) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        // Deleted support groups are always excluded. A null accountIds means groups of every
        // site.
        Criteria crit = eq("QueueDefinition", "ISDELETED", Boolean.FALSE);
        if (accountIds != null) {
            crit = crit.and(accountSitesCriteria("QueueDefinition", accountIds));
        }
        sq.setCriteria(crit);
        return idNames(sq, "QueueDefinition", "QUEUEID", "QUEUENAME");
    }

    /** Assets of the account may be shared: its own (ResourceAccountMapping) or on its sites. */
    public Criteria getShareAssetCriteria(Long accountId, String table) throws Exception {
        SelectQueryImpl sub = new SelectQueryImpl(Table.getTable("ResourceAccountMapping"));
        sub.addSelectColumn(Column.getColumn("ResourceAccountMapping", "RESOURCEID"));
        sub.setCriteria(eq("ResourceAccountMapping", "ACCOUNTID", accountId));
        // Only assets mapped to the account in ResourceAccountMapping qualify. The filter applies
        // to the RESOURCEID column of the given table.
        return new Criteria(Column.getColumn(table, "RESOURCEID"), new com.adventnet.ds.query.DerivedColumn("RESOURCEID", sub), QueryConstants.IN);
    }

    /** Of the given assets, those mapped to the account. */
    public Vector<Long> getSharedAssets(Long accountId, Long workOrderId, Object[] assetIds) throws Exception {
        Vector<Long> shared = new Vector<Long>();
        // A null or empty asset list returns an empty vector without querying.
        if (assetIds == null || assetIds.length == 0) {
            return shared;
        }
        DataObject dobj = DataAccessUtil.getInstance().get("ResourceAccountMapping", eq("ResourceAccountMapping", "ACCOUNTID", accountId).and(in("ResourceAccountMapping", "RESOURCEID", assetIds)));
        if (dobj.containsTable("ResourceAccountMapping")) {
            Iterator it = dobj.getRows("ResourceAccountMapping");
            while (it.hasNext()) {
                shared.add(toLong(((Row) it.next()).get("RESOURCEID")));
            }
        }
        return shared;
    }

    /** Limits projects to the thread's account ("0" for all accounts: the user's accounts). */
    public void modifyProjectScopeSQL(SelectQuery query, String accountId) throws Exception {
        // The account comes from the thread, not from the accountId parameter.
        Long accId = MSPThreadLocal.getAccountId();
        Long[] accounts;
        if (accId == null || accId.equals(0L)) {
            if (canUserViewAllAccountsInAPIContext()) {
                // With no specific account (null or 0), an SDAdmin user sees all projects, so the
                // query is left unchanged.
                return;
            }
            // Other users are limited to all of their own accounts.
            accounts = (Long[]) AccountUtil.getInstance().getUserAccounts().toArray(new Long[0]);
        } else {
            accounts = new Long[]{accId};
        }
        // The mapping join is added only when it is absent, so the query never gets it twice.
        if (!query.getTableList().contains(Table.getTable("ProjectAccMapping"))) {
            query.addJoin(new Join("ProjectDetails", "ProjectAccMapping", new String[]{"PROJECTID"}, new String[]{"PROJECTID"}, 1));
        }
        Criteria crit = in("ProjectAccMapping", "ACCOUNTID", accounts);
        // The account criterion is ANDed onto any existing criteria rather than replacing them.
        query.setCriteria(query.getCriteria() == null ? crit : query.getCriteria().and(crit));
    }

    /** SQL of the account's AD domains (DomainInfo by DomainAccountMapping). */
    public SelectQueryImpl getSqlToGetAllAdDomains(Long accountId, boolean withLdap, boolean allAccounts) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("DomainInfo"));
        sq.addSelectColumn(Column.getColumn("DomainInfo", "*"));
        // With allAccounts, or with no account, the query returns every domain.
        if (!allAccounts && accountId != null) {
            sq.addJoin(new Join("DomainInfo", "DomainAccountMapping", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, 2));
            sq.setCriteria(eq("DomainAccountMapping", "ACCOUNTID", accountId));
        }
        return sq;
    }

    public DataAccessUtil getMSPPersistenceRemote() throws Exception {
        return DataAccessUtil.getInstance();
    }

    /** Time spent rounded to the block (up when roundUp, else to the nearest). */
    public Long roundOff(Long timeSpent, Long block, boolean roundUp) {
        if (timeSpent == null || block == null || block <= 0) {
            // A null time, a null block or a non-positive block returns the time unchanged, which
            // also avoids dividing by zero.
            return timeSpent;
        }
        // Takes ceiling or nearest-half division in whole blocks. With block 15, 31 rounded up
        // gives (31+14)/15 = 3, so 45, while nearest gives (31+7)/15 = 2, so 30.
        long blocks = roundUp ? (timeSpent + block - 1) / block : (timeSpent + block / 2) / block;
        return blocks * block;
    }

    public String getJobSheetFileName(Long requestId) throws Exception {
        String name = ServiceDeskUtil.getInstance().getRequestDisplayID(requestId);
        // Uses the request's display id when there is one, else the numeric id. For example, id
        // 1234 with no display id gives "JobSheet_1234.pdf".
        return "JobSheet_" + (name == null ? requestId : name) + ".pdf";
    }
}
