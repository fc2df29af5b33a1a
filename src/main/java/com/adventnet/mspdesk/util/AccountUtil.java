/*
 * Reads and writes the rows behind accounts and sites through DataAccessUtil, DBUtilities and
 * DataAccess, and answers which accounts and sites a user may work on. Adding an account runs
 * addAccountInfo (organisation, AccountDefinition, default site with its Unassigned department).
 * It then builds the PortalAccounts row and CI in addOrUpdatePortalAccountMapping, writes them in
 * saveChangesToDB, and finally stores mail domains and attachments. Site lookups all go siteQuery
 * → sites → sortSites, giving site id → [account id, site name] in name order. Access checks rest
 * on getUserAccounts, where the SDAdmin role short-circuits to every account.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.db.api.RelationalAPI;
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
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.AccountDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.util.MSPPMTaskUtil;
import com.calvodex.sdpod.v3api.utils.account.AccountValidationUtil;
import com.calvodex.servicedesk.utils.TemplateAccountDetails;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Accounts (customer organisations) and their sites, requesters and technicians.
 * An account is an SDOrganization row with its AccountDefinition row (same ORG_ID); a site is an
 * SDOrganization row with its SiteDefinition row, tied to its account by AccountSiteMapping.
 */
public class AccountUtil {

    private static Logger logger = Logger.getLogger(AccountUtil.class.getName());

    /** Account id standing for "all accounts" in the account thread local and pickers. */
    public static final Long ALL_ACCOUNTS_LONG = 0L;

    /** GlobalConfig parameter (category MSP) holding the JSON array of reserved login URL names. */
    public static final String MSP_RESERVED_KEY = "MSP_RESERVED_LOGINURLS";

    private static AccountUtil accountUtil = null;

    /**
     * Lazily made single instance; synchronized so concurrent first calls share one object.
     */
    public static synchronized AccountUtil getInstance() {
        if (accountUtil == null) {
            accountUtil = new AccountUtil();
        }
        return accountUtil;
    }

    private DataObject get(SelectQuery sq) throws Exception {
        return DataAccessUtil.getInstance().get(sq);
    }

    private DataObject get(String table, Criteria criteria) throws Exception {
        return DataAccessUtil.getInstance().get(table, criteria);
    }

    /**
     * Equality condition on table.column, shared with the other classes of this package.
     */
    static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /**
     * IN condition over the array's values.
     */
    static Criteria in(String table, String column, Object[] values) {
        return new Criteria(Column.getColumn(table, column), values, QueryConstants.IN);
    }

    /**
     * Turns any id-like value into a Long. Null, blank text and the text "null" give null, and a
     * Long passes through. Other text is trimmed and parsed, so " 42 " gives 42 and "abc" throws
     * NumberFormatException.
     */
    static Long toLong(Object value) {
        if (value == null || "".equals(value.toString().trim()) || "null".equals(value.toString())) {
            return null;
        }
        return (value instanceof Long) ? (Long) value : Long.valueOf(value.toString().trim());
    }

    /**
     * Collects the distinct non-null ids of one column in row order. A null DataObject, or one
     * without the table, gives an empty list, never null.
     */
    private static List<Long> values(DataObject dobj, String table, String column) throws Exception {
        List<Long> list = new ArrayList<Long>();
        if (dobj != null && dobj.containsTable(table)) {
            Iterator it = dobj.getRows(table);
            while (it.hasNext()) {
                Long value = toLong(((Row) it.next()).get(column));
                if (value != null && !list.contains(value)) {
                    list.add(value);
                }
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- accounts

    /** Accounts query: AccountDefinition joined to SDOrganization, sorted by name. */
    private SelectQuery accountQuery(Criteria criteria, boolean activeOnly) throws Exception {
        // activeOnly adds INACTIVE = false to whatever criteria the caller passed.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AccountDefinition"));
        sq.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
        if (activeOnly) {
            Criteria active = eq("AccountDefinition", "INACTIVE", Boolean.FALSE);
            criteria = (criteria == null) ? active : criteria.and(active);
        }
        if (criteria != null) {
            sq.setCriteria(criteria);
        }
        // This name order is the order accountMap's LinkedHashMap keeps.
        sq.addSortColumn(new SortColumn(Column.getColumn("AccountDefinition", "ORG_NAME"), true));
        return sq;
    }

    /**
     * Account id -> name from the AccountDefinition rows, in the order the rows come back; empty
     * when none match.
     */
    private LinkedHashMap<Long, String> accountMap(Criteria criteria, boolean activeOnly) throws Exception {
        LinkedHashMap<Long, String> accounts = new LinkedHashMap<Long, String>();
        DataObject dobj = get(accountQuery(criteria, activeOnly));
        if (dobj.containsTable("AccountDefinition")) {
            Iterator it = dobj.getRows("AccountDefinition");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                accounts.put(toLong(row.get("ORG_ID")), (String) row.get("ORG_NAME"));
            }
        }
        return accounts;
    }

    /** The MSP's own organisation: the organisation the desk itself runs as. */
    public Long getMSPOrganization() {
        try {
            // Any failure is logged and gives null, and isMSPOrganization is then false for every
            // account.
            return toLong(ServiceDeskUtil.getInstance().getAvailableOrganization());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to get the MSP organisation", e);
            return null;
        }
    }

    public boolean isMSPOrganization(Long accountId) throws Exception {
        // False for a null id, and for every id when the MSP organisation can't be read.
        return accountId != null && accountId.equals(getMSPOrganization());
    }

    public String getAccountName(Long accountId) throws Exception {
        if (accountId == null) {
            return null;
        }
        // First ORG_NAME of a matching row, or null when there is none.
        Object name = DBUtilities.getInstance().getResultObject("AccountDefinition", eq("AccountDefinition", "ORG_ID", accountId), "ORG_NAME");
        return (name == null) ? null : name.toString();
    }

    public String getAccountNameFromSite(Long siteId) throws Exception {
        return getAccountName(getAccountForSite(siteId));
    }

    /** Account id for a name (case-insensitive), or null. */
    public Long getMSPAccountId(String accountName) throws Exception {
        if (accountName == null) {
            return null;
        }
        // The name is trimmed and compared ignoring case (the last argument), so " alpha " finds
        // Alpha.
        return toLong(DBUtilities.getInstance().getResultObject("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), accountName.trim(), QueryConstants.EQUAL, false), "ORG_ID"));
    }

    /**
     * Same lookup as getMSPAccountId, which already ignores case.
     */
    public Long getMSPAccountIdLowerCase(String accountName) throws Exception {
        return getMSPAccountId(accountName);
    }

    /**
     * Also just the case-insensitive getMSPAccountId; no wider search is made.
     */
    public Long getAccountIdAcrossPortalInLowerCase(String accountName) throws Exception {
        return getMSPAccountId(accountName);
    }

    public boolean checkDuplicateAccName(String name, String accountId) throws Exception {
        Long existing = getMSPAccountId(name);
        // True only when another account holds the name. With an account Alpha of id 7, editing
        // account "7" gives false, while adding (null id) or editing "8" gives true.
        return existing != null && (accountId == null || !existing.toString().equals(accountId));
    }

    /** Account id of the name, a new account (with its default site) when there is none. */
    public Long getOrCreateAccount(String accountName) throws Exception {
        // Order matters: the site needs the account id for its mapping, and the default site can
        // only be set once the site exists.
        Long accountId = getMSPAccountId(accountName);
        if (accountId == null) {
            accountId = createAccount(accountName.trim(), null);
            Long siteId = createSite(accountName.trim(), accountId);
            setDefaultSite(accountId, siteId);
        }
        return accountId;
    }

    private Long addOrganization(String name, String description) throws Exception {
        // Accounts and sites both start as SDOrganization rows, so the id of either is this
        // generated ORG_ID, read from the DataObject that add returns.
        DataObject orgDO = DataAccessUtil.getInstance().constructDataObject();
        Row orgRow = new Row("SDOrganization");
        orgRow.set("NAME", name);
        orgRow.set("DESCRIPTION", description);
        orgDO.addRow(orgRow);
        orgDO = DataAccessUtil.getInstance().add(orgDO);
        return toLong(orgDO.getFirstValue("SDOrganization", "ORG_ID"));
    }

    private Long createAccount(String accountName, String description) throws Exception {
        // The AccountDefinition row reuses the organisation's id and starts active; DEFAULTSITEID
        // is filled later by setDefaultSite.
        Long accountId = addOrganization(accountName, description);
        DataObject accDO = DataAccessUtil.getInstance().constructDataObject();
        Row accRow = new Row("AccountDefinition");
        accRow.set("ORG_ID", accountId);
        accRow.set("ORG_NAME", accountName);
        accRow.set("INACTIVE", Boolean.FALSE);
        accDO.addRow(accRow);
        DataAccessUtil.getInstance().add(accDO);
        return accountId;
    }

    private void setDefaultSite(Long accountId, Long siteId) throws Exception {
        // Updates the column through a criteria without reading the row first.
        UpdateQuery upd = new UpdateQueryImpl("AccountDefinition");
        upd.setUpdateColumn("DEFAULTSITEID", siteId);
        upd.setCriteria(eq("AccountDefinition", "ORG_ID", accountId));
        DataAccessUtil.getInstance().update(upd);
    }

    public HashMap<Long, String> getAllAccounts() throws Exception {
        // Every account, inactive ones included.
        return accountMap(null, false);
    }

    /** All accounts by id and name; only the active ones when activeOnly is true. */
    public HashMap<Long, String> getAllAccounts(boolean activeOnly) throws Exception {
        return accountMap(null, activeOnly);
    }

    public HashMap<Long, String> getAllAccounts(Boolean activeOnly) throws Exception {
        // A null flag counts as false, giving every account.
        return accountMap(null, Boolean.TRUE.equals(activeOnly));
    }

    /** As getAllAccounts(activeOnly), leaving out the MSP's own organisation unless withMSPOrganization. */
    public HashMap<Long, String> getAllAccounts(Boolean activeOnly, Boolean withMSPOrganization) throws Exception {
        HashMap<Long, String> accounts = accountMap(null, Boolean.TRUE.equals(activeOnly));
        if (!Boolean.TRUE.equals(withMSPOrganization)) {
            // Removing the MSP organisation's id is harmless when that id is null or not among the
            // accounts.
            accounts.remove(getMSPOrganization());
        }
        return accounts;
    }

    /** Accounts the user may work on, by id and name. */
    public HashMap<Long, String> getAllAccounts(Long userId) throws Exception {
        // A null user or an SDAdmin gets every active account. Others get their own accounts,
        // filtered to active ones and ordered by name.
        if (userId == null || hasAllAccountsAccess(userId)) {
            return accountMap(null, true);
        }
        ArrayList<Long> ids = getUserAccounts(userId);
        // An empty list returns at once instead of querying with an empty IN.
        if (ids.isEmpty()) {
            return new LinkedHashMap<Long, String>();
        }
        return accountMap(in("AccountDefinition", "ORG_ID", ids.toArray(new Long[0])), true);
    }

    public Map getAllAccounts_ReadOnly() throws Exception {
        // Read-only view of a freshly built map, so it does not follow later account edits.
        return Collections.unmodifiableMap(getAllAccounts());
    }

    public Map getAllAccounts_ReadOnly(Long userId) throws Exception {
        return Collections.unmodifiableMap(getAllAccounts(userId));
    }

    /** Sub-accounts (SubAccountToAccMapping.SUBACCOUNTID) by id and name. */
    public HashMap getAllSubAccounts() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SubAccountToAccMapping"));
        sq.addSelectColumn(Column.getColumn("SubAccountToAccMapping", "*"));
        // Sub-account ids come from every SubAccountToAccMapping row, and their names include
        // inactive accounts. When there are none, the method returns an empty map without a second
        // query.
        List<Long> subIds = values(get(sq), "SubAccountToAccMapping", "SUBACCOUNTID");
        if (subIds.isEmpty()) {
            return new LinkedHashMap<Long, String>();
        }
        return accountMap(in("AccountDefinition", "ORG_ID", subIds.toArray(new Long[0])), false);
    }

    public JSONArray getAccountsAsJSON(boolean activeOnly, boolean allAccounts) throws Exception {
        // activeOnly applies only with allAccounts. Otherwise the current user's accounts are
        // listed, and those are always active ones.
        Map<Long, String> accounts = allAccounts ? getAllAccounts(activeOnly) : getAllAccounts(ServiceDeskUtil.getInstance().getUserId());
        JSONArray array = new JSONArray();
        // Each entry becomes {"id": account id, "name": account name}, in the map's order.
        for (Map.Entry<Long, String> entry : accounts.entrySet()) {
            array.put(new JSONObject().put("id", entry.getKey()).put("name", entry.getValue()));
        }
        return array;
    }

    /** The account with its organisation, address, contact and portal rows. */
    public DataObject getAccountDetails(Long accountId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SDOrganization"));
        sq.addJoin(new Join("SDOrganization", "AccountDefinition", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, 2));
        sq.addJoin(new Join("AccountDefinition", "PortalAccounts", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, 1));
        sq.addJoin(new Join("SDOrganization", "SDOrgPostalAddr", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, 1));
        sq.addJoin(new Join("SDOrgPostalAddr", "AaaPostalAddress", new String[]{"POSTALADDR_ID"}, new String[]{"POSTALADDR_ID"}, 1));
        sq.addJoin(new Join("SDOrganization", "SDOrgContactInfo", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, 1));
        sq.addJoin(new Join("SDOrgContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1));
        sq.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        sq.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
        sq.addSelectColumn(Column.getColumn("PortalAccounts", "*"));
        sq.addSelectColumn(Column.getColumn("AaaPostalAddress", "*"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        // An id of no account gives a DataObject without SDOrganization rows rather than an
        // exception.
        sq.setCriteria(eq("SDOrganization", "ORG_ID", accountId));
        return get(sq);
    }

    public String getSupportEmailIdForAccount(Long accountId) throws Exception {
        // Null when the account doesn't exist or has no support address.
        Object mail = DBUtilities.getInstance().getResultObject("AccountDefinition", eq("AccountDefinition", "ORG_ID", accountId), "SUPPORT_EMAIL");
        return (mail == null) ? null : mail.toString();
    }

    public Long getSalesRepForAccountId(Long accountId) throws Exception {
        // Null when the account has no PortalAccounts row or no sales rep.
        return toLong(DBUtilities.getInstance().getResultObject("PortalAccounts", eq("PortalAccounts", "ACCOUNTID", accountId), "SALESREP_ID"));
    }

    public Long getAccountForLoginUrl(String loginUrl) throws Exception {
        // Null or empty input gives null without a query. The login URI is matched the same
        // case-insensitive way as account names.
        if (loginUrl == null || "".equals(loginUrl)) {
            return null;
        }
        return toLong(DBUtilities.getInstance().getResultObject("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "LOGIN_URI"), loginUrl, QueryConstants.EQUAL, false), "ORG_ID"));
    }

    public Long getAccountForLoginWebUrl(String loginWebUrl) throws Exception {
        // Works as getAccountForLoginUrl, on the login web URL column.
        if (loginWebUrl == null || "".equals(loginWebUrl)) {
            return null;
        }
        return toLong(DBUtilities.getInstance().getResultObject("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "LOGIN_WEBURI"), loginWebUrl, QueryConstants.EQUAL, false), "ORG_ID"));
    }

    /** The desk URL of the account: its login web URL, or the desk URL with its login URI. */
    public String getAccountBasedUrlForAccountID(Long accountId, boolean isLogin) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // Starts from the desk's own scheme and host. An account with a login web URL gets that
        // host whatever isLogin is; otherwise isLogin with a login URI appends "/<login URI>". An
        // unknown account keeps the desk URL.
        String url = sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl();
        DataObject accDO = get("AccountDefinition", eq("AccountDefinition", "ORG_ID", accountId));
        if (accDO.containsTable("AccountDefinition")) {
            Object webUrl = accDO.getFirstValue("AccountDefinition", "LOGIN_WEBURI");
            Object loginUri = accDO.getFirstValue("AccountDefinition", "LOGIN_URI");
            if (webUrl != null && !"".equals(webUrl.toString())) {
                url = sdUtil.getScheme() + "://" + webUrl;
            } else if (isLogin && loginUri != null && !"".equals(loginUri.toString())) {
                url += "/" + loginUri;
            }
        }
        return url;
    }

    public static boolean isValueInJSONArray(String key, String value) throws Exception {
        // Reads the key's value under GlobalConfig category MSP; no stored value, or a null
        // candidate, means not reserved.
        String reserved = GlobalConfigUtil.getInstance().getGlobalConfigValue(key, "MSP");
        if (reserved == null || value == null) {
            return false;
        }
        JSONArray array = new JSONArray(reserved);
        for (int i = 0; i < array.length(); i++) {
            // The candidate is trimmed and compared ignoring case with each entry's text.
            if (value.trim().equalsIgnoreCase(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    public String getServiceTypeForAccount(Long accountId) throws Exception {
        Object type = DBUtilities.getInstance().getResultObject("DCAssociation", eq("DCAssociation", "ACCOUNTID", accountId), "SERVICE_TYPE");
        return (type == null) ? null : type.toString();
    }

    /** The endpoint manager customer mapped to the account (DCAssociation), or null. */
    public Long getCustomerIdForRequiredAccount(Long accountId) {
        // Reads through dcValue, so a failed read is logged and gives null instead of throwing.
        return dcValue("ACCOUNTID", accountId, "CUSTOMERID");
    }

    public Long getDefaultRoIdForCustomer(Long customerId) {
        // Also through dcValue: the customer's DEFAULT_ROID, or null.
        return dcValue("CUSTOMERID", customerId, "DEFAULT_ROID");
    }

    private Long dcValue(String column, Long value, String resultColumn) {
        try {
            return toLong(DBUtilities.getInstance().getResultObject("DCAssociation", eq("DCAssociation", column, value), resultColumn));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to read DCAssociation", e);
            return null;
        }
    }

    public JSONObject getDcAssocJsonFromAccountId(Long accountId) throws Exception {
        // Null when the account has no DCAssociation row; with several rows only the first is
        // used.
        DataObject dcDO = get("DCAssociation", eq("DCAssociation", "ACCOUNTID", accountId));
        if (!dcDO.containsTable("DCAssociation")) {
            return null;
        }
        Row row = dcDO.getFirstRow("DCAssociation");
        JSONObject json = new JSONObject();
        json.put("customer_id", row.get("CUSTOMERID"));
        json.put("service_type", row.get("SERVICE_TYPE"));
        json.put("account_id", accountId);
        return json;
    }

    public HashMap<Long, String> getAllCountries() throws Exception {
        // Country id -> name, ordered by name.
        HashMap<Long, String> countries = new LinkedHashMap<Long, String>();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Country"));
        sq.addSelectColumn(Column.getColumn("Country", "*"));
        sq.addSortColumn(new SortColumn(Column.getColumn("Country", "NAME"), true));
        DataObject dobj = get(sq);
        if (dobj.containsTable("Country")) {
            Iterator it = dobj.getRows("Country");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                countries.put(toLong(row.get("COUNTRYID")), (String) row.get("NAME"));
            }
        }
        return countries;
    }

    /**
     * Returns a new LinkedHashMap ordered by the values' text ignoring case, and leaves the map
     * passed in unchanged. With ascending false the order is reversed. For {1=b, 2=A}, ascending
     * gives {2=A, 1=b}, and a null value sorts as the text "null".
     */
    public HashMap sortByValue(HashMap map, boolean ascending) {
        List<Map.Entry> entries = new ArrayList<Map.Entry>(map.entrySet());
        entries.sort((a, b) -> {
            int c = String.valueOf(a.getValue()).compareToIgnoreCase(String.valueOf(b.getValue()));
            return ascending ? c : -c;
        });
        LinkedHashMap sorted = new LinkedHashMap();
        for (Map.Entry entry : entries) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted;
    }

    // ---------------------------------------------------------------- active, inactive, delete

    public void markAccountAsActive(Long accountId) throws Exception {
        // Wraps the single id for the array form.
        markAccountAsActive(new Long[]{accountId});
    }

    /** Marks the accounts active and enables their request maintenances again. */
    public void markAccountAsActive(Long[] accountIds) throws Exception {
        // The flag is cleared first, then the accounts' maintenances are turned back on.
        setInactive(accountIds, Boolean.FALSE);
        MSPPMTaskUtil.getInstance().enableMaintenancesOnActivatingAccounts(accountIds);
    }

    public void markAccountAsInactive(Long accountId) throws Exception {
        markAccountAsInactive(new Long[]{accountId});
    }

    /** Refused (SDPAPIException) for an id of no account, and for an account a site of another account refers to. */
    public void markAccountAsInactive(Long[] accountIds) throws Exception {
        // Both checks run before any row changes, so a refused call leaves every account as it
        // was.
        AccountValidationUtil.getInstance().validateAccountIds("account", accountIds);
        AccountValidationUtil.getInstance().validateAccountsForInactiveOperation(accountIds);
        setInactive(accountIds, Boolean.TRUE);
    }

    private void setInactive(Long[] accountIds, Boolean inactive) throws Exception {
        // One update covers all ids through an IN criteria.
        UpdateQuery upd = new UpdateQueryImpl("AccountDefinition");
        upd.setUpdateColumn("INACTIVE", inactive);
        upd.setCriteria(in("AccountDefinition", "ORG_ID", accountIds));
        DataAccessUtil.getInstance().update(upd);
    }

    /** Adds the active-account condition, joining AccountDefinition when the query lacks it. */
    public void appendAccountActiveCriteriaInSQLAndAddJoinIfNeeded(Boolean activeOnly, SelectQueryImpl sql) throws Exception {
        // Does nothing unless activeOnly is TRUE; null counts as false.
        if (!Boolean.TRUE.equals(activeOnly)) {
            return;
        }
        // The join is added only when AccountDefinition isn't already a table of the query. It
        // links the query's first table by its ACCOUNTID column, so that table must have one.
        if (!sql.getTableList().contains(Table.getTable("AccountDefinition"))) {
            Table base = (Table) sql.getTableList().get(0);
            sql.addJoin(new Join(base.getTableName(), "AccountDefinition", new String[]{"ACCOUNTID"}, new String[]{"ORG_ID"}, 2));
        }
        Criteria active = eq("AccountDefinition", "INACTIVE", Boolean.FALSE);
        // ANDs the condition onto any existing criteria rather than replacing it.
        sql.setCriteria(sql.getCriteria() == null ? active : sql.getCriteria().and(active));
    }

    /** Deletes the account: its sites and their mappings, its user mappings, then its rows. */
    public void deleteAccount(Long accountId, Long userId) throws Exception {
        // The user id is only logged; no permission is checked here.
        logger.log(Level.INFO, "Account {0} deleted by user {1}", new Object[]{accountId, userId});
        deleteAccountDependencies(accountId);
    }

    /**
     * Removes the account with what hangs on it: request maintenances, sites with their departments, site mappings, user and domain mappings,
     * its CI, then its own rows (the callers deleting an account CI call only this).
     */
    public void deleteAccountDependencies(Long accountId) throws Exception {
        // The account's maintenances are removed before any of its rows.
        MSPPMTaskUtil.getInstance().deleteAccountMaintenance(new Long[]{accountId});
        // The CI id and the site ids are read before the PortalAccounts and AccountSiteMapping
        // rows holding them are deleted; afterwards they could no longer be found.
        Long ciId = toLong(DBUtilities.getInstance().getResultObject("PortalAccounts", eq("PortalAccounts", "ACCOUNTID", accountId), "CIID"));
        List<Long> siteIds = values(get("AccountSiteMapping", eq("AccountSiteMapping", "ACCOUNTID", accountId)), "AccountSiteMapping", "SITEID");
        DataAccess.delete("AccountSiteMapping", eq("AccountSiteMapping", "ACCOUNTID", accountId));
        // Site rows go in this order: user site mappings, departments, site definitions, then the
        // sites' own SDOrganization rows. An account without sites skips this.
        if (!siteIds.isEmpty()) {
            Long[] sites = siteIds.toArray(new Long[0]);
            DataAccess.delete("UserSiteMapping", in("UserSiteMapping", "SITEID", sites));
            DataAccess.delete("DepartmentDefinition", in("DepartmentDefinition", "SITEID", sites));
            DataAccess.delete("SiteDefinition", in("SiteDefinition", "SITEID", sites));
            DataAccess.delete("SDOrganization", in("SDOrganization", "ORG_ID", sites));
        }
        DataAccess.delete("RequesterAccountMapping", eq("RequesterAccountMapping", "ACCOUNTID", accountId));
        DataAccess.delete("TechnicianAccountMapping", eq("TechnicianAccountMapping", "ACCOUNTID", accountId));
        DataAccess.delete("EMailDomainAccountMapping", eq("EMailDomainAccountMapping", "ACCOUNTID", accountId));
        DataAccess.delete("PortalAccounts", eq("PortalAccounts", "ACCOUNTID", accountId));
        // The CI goes after the PortalAccounts row that refers to it.
        if (ciId != null) {
            DataAccess.delete("CI", eq("CI", "CIID", ciId));
        }
        // The account's own rows go last, AccountDefinition before its SDOrganization row.
        DataAccess.delete("AccountDefinition", eq("AccountDefinition", "ORG_ID", accountId));
        DataAccess.delete("SDOrganization", eq("SDOrganization", "ORG_ID", accountId));
    }

    /** Accounts of the given account CIs (PortalAccounts.CIID). */
    public List<Long> getAccsforciids(String[] ciIds) throws Exception {
        // Each CI id must be numeric text, else Long.valueOf throws NumberFormatException.
        Long[] ids = new Long[ciIds.length];
        for (int i = 0; i < ciIds.length; i++) {
            ids[i] = Long.valueOf(ciIds[i]);
        }
        // Distinct account ids of the CIs; a CI without an account adds nothing.
        return values(get("PortalAccounts", in("PortalAccounts", "CIID", ids)), "PortalAccounts", "ACCOUNTID");
    }

    /** Archiving an account CI marks its account inactive and suspends its request maintenances. */
    public void archiveAccounts(String[] ciIds) throws Exception {
        List<Long> accIds = getAccsforciids(ciIds);
        // When no accounts are found nothing changes. markAccountAsInactive validates, and may
        // throw, before the maintenances are suspended.
        if (!accIds.isEmpty()) {
            markAccountAsInactive(accIds.toArray(new Long[0]));
            MSPPMTaskUtil.getInstance().suspendMaintenancesOnArchivingAccounts(accIds.toArray(new Long[0]));
        }
    }

    // ---------------------------------------------------------------- add and update

    public AccountDefForm getAccountDefForm() {
        return new AccountDefForm();
    }

    /** Adds the account with its default site (addAccountInfo), its portal row and mail domains. */
    public DataObject addAccount(AccountDefForm form, Long userId, String ciTypeId, HttpServletRequest request, boolean hasAttachments) throws Exception {
        // addAccountInfo creates the ids every later step needs, so it runs first.
        DataObject accDO = addAccountInfo(form, userId);
        Long accountId = toLong(accDO.getFirstValue("SDOrganization", "ORG_ID"));
        // The PortalAccounts row is only built here; saveChangesToDB writes it.
        DataObject portalDO = addOrUpdatePortalAccountMapping(form, accountId, request, ciTypeId, "add");
        saveChangesToDB(form, accountId, false, portalDO);
        // A form without domain names leaves the account with none; given ones replace any stored
        // set.
        if (form.getDomainNames() != null) {
            updateMailDomains(accountId, toList(form.getDomainNames()));
        }
        if (hasAttachments) {
            addAttachments(accountId, request);
        }
        // The form carries the new id set by addAccountInfo, which the log entry reads.
        populateSystemLogsForAccount(form);
        // Reloads the account with all its joined rows.
        return getAccountDetails(accountId);
    }

    /**
     * Keeps the files uploaded in the account form's "attach" field as the account's attachments
     * (AccountAttachments), each in a folder of its own under the attachment path.
     */
    private void addAttachments(Long accountId, HttpServletRequest request) throws Exception {
        // Uploads come from the MULTIPART_FORM_REQUEST request attribute; a null request or a
        // missing list adds nothing, and only items of the attach field are kept.
        List<UploadedFileItem> files = request == null ? null : (List<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
        for (UploadedFileItem item : files == null ? new ArrayList<UploadedFileItem>() : files) {
            if ("attach".equals(item.getFieldName())) {
                Row row = new Row("AccountAttachments");
                String path = "/account/" + accountId + "/" + row.get("ATTACHMENTID") + "/" + item.getUploadedFile().getName();
                File file = new File(ServiceDeskUtil.getInstance().getAttachmentPath() + path);
                file.getParentFile().mkdirs();
                // The upload is moved, not copied, and replaces any file already at that path.
                Files.move(item.getUploadedFile().toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                row.set("ACCOUNTID", accountId);
                row.set("ATTACHMENTNAME", file.getName());
                // Stored with ".." standing for the attachment folder, the same convention job
                // sheet attachments use.
                row.set("ATTACHMENTPATH", ".." + path);
                row.set("ATTACHMENTSIZE", file.length());
                row.set("ATTACHEDBY", ServiceDeskUtil.getInstance().getUserId());
                row.set("ATTACHEDTIME", System.currentTimeMillis());
                DataAccess.add(row);
            }
        }
    }

    /**
     * Arrays and lists are taken as they are. Anything else is read as comma-separated text,
     * trimmed, with empty pieces dropped, so "x, ,y" gives [x, y]. Both callers check
     * getDomainNames for null first.
     */
    private ArrayList toList(Object domains) {
        ArrayList list = new ArrayList();
        if (domains instanceof Object[]) {
            Collections.addAll(list, (Object[]) domains);
        } else if (domains instanceof List) {
            list.addAll((List) domains);
        } else {
            for (String d : domains.toString().split(",")) {
                if (!"".equals(d.trim())) {
                    list.add(d.trim());
                }
            }
        }
        return list;
    }

    /**
     * Writes the account's SDOrganization and AccountDefinition rows and its default site (the form's default site
     * name, else its site name, else the account name); the result holds both with ORG_ID.
     */
    public DataObject addAccountInfo(AccountDefForm form, Long userId) throws Exception {
        // A blank name is refused before any row is written.
        if (emptyToNull(form.getAccountName()) == null) {
            throw new IllegalArgumentException("An account needs a name");
        }
        Long accountId = createAccount(form.getAccountName().trim(), form.getDescription());
        // The new id goes back onto the form for the later steps of addAccount.
        form.setItemID(accountId.toString());
        writeAccountFields(form, accountId);
        // The site name falls back from the default site name to the site name to the account
        // name, so an account always gets a default site; a form with neither site name gets a
        // site named after the account.
        String siteName = form.getDefaultSiteName();
        if (siteName == null || "".equals(siteName.trim())) {
            siteName = form.getSiteName();
        }
        if (siteName == null || "".equals(siteName.trim())) {
            siteName = form.getAccountName();
        }
        Long siteId = createSite(siteName.trim(), accountId);
        setDefaultSite(accountId, siteId);
        // The form's time zone is its default site's.
        UpdateQuery upd = new UpdateQueryImpl("SiteDefinition");
        // A blank time zone stores null.
        upd.setUpdateColumn("TIMEZONE", emptyToNull(form.getTimeZone()));
        upd.setCriteria(eq("SiteDefinition", "SITEID", siteId));
        DataAccessUtil.getInstance().update(upd);
        return getAccountDetails(accountId);
    }

    private void writeAccountFields(AccountDefForm form, Long accountId) throws Exception {
        // Expects the AccountDefinition row that createAccount made; both add and update rewrite
        // every field from the form.
        DataObject accDO = get("AccountDefinition", eq("AccountDefinition", "ORG_ID", accountId));
        Row accRow = accDO.getFirstRow("AccountDefinition");
        accRow.set("ORG_NAME", form.getAccountName());
        accRow.set("SUPPORT_EMAIL", emptyToNull(form.getSupportMailAddress()));
        accRow.set("SENDERNAME", emptyToNull(form.getSenderName()));
        accRow.set("LOGIN_URI", emptyToNull(form.getLoginURL()));
        accRow.set("LOGIN_WEBURI", emptyToNull(form.getLoginWebURL()));
        accRow.set("HEAD_LOGO", form.getHeadCheck());
        accRow.set("LOG_LOGO", form.getLogCheck());
        // A country that isn't numeric text stores null instead of failing the save.
        Long countryId = null;
        try {
            countryId = toLong(form.getCountry());
        } catch (NumberFormatException e) {
            countryId = null;
        }
        accRow.set("COUNTRYID", countryId);
        accDO.updateRow(accRow);
        DataAccessUtil.getInstance().update(accDO);
        // Address and contact values go to writeLinkedRow as column/value pairs.
        writeLinkedRow(accountId, "SDOrgPostalAddr", "POSTALADDR_ID", "AaaPostalAddress", "DOOR_NO", form.getDoorNumber(), "STREET", form.getStreet(),
                "LANDMARK", form.getLandmark(), "CITY", form.getCity(), "POSTALCODE", form.getPostalCode(), "STATE", form.getState());
        writeLinkedRow(accountId, "SDOrgContactInfo", "CONTACTINFO_ID", "AaaContactInfo", "EMAILID", form.getOrganizationEmail(),
                "LANDLINE", form.getOrganizationPhone(), "FAX", form.getOrganizationFax(), "WEB_URL", form.getOrganizationUrl());
    }

    /**
     * The account's row of the table it is linked to through linkTable (added with its link when missing), with each
     * column the form posted (an empty value clears it).
     */
    private void writeLinkedRow(Long accountId, String linkTable, String idColumn, String table, String... columnValues) throws Exception {
        // columnValues alternates column name and value, so it must have an even length. The
        // linked row is found through linkTable's id for the account.
        Object id = DBUtilities.getInstance().getResultObject(linkTable, eq(linkTable, "ORG_ID", accountId), idColumn);
        DataObject dobj = id == null ? DataAccessUtil.getInstance().constructDataObject() : get(table, eq(table, idColumn, id));
        boolean exists = dobj.containsTable(table);
        Row row = exists ? dobj.getFirstRow(table) : new Row(table);
        for (int i = 0; i < columnValues.length; i += 2) {
            // Skipping null lets a field the form didn't post keep its stored value, while blank
            // text clears it.
            if (columnValues[i + 1] != null) {
                row.set(columnValues[i], emptyToNull(columnValues[i + 1]));
            }
        }
        // An existing row is updated in place.
        if (exists) {
            dobj.updateRow(row);
            DataAccessUtil.getInstance().update(dobj);
            return;
        }
        dobj.addRow(row);
        // A new row is added together with the link row that ties its id to the account, in one
        // add.
        Row link = new Row(linkTable);
        link.set("ORG_ID", accountId);
        link.set(idColumn, row.get(idColumn));
        dobj.addRow(link);
        DataAccessUtil.getInstance().add(dobj);
    }

    /**
     * Blank text becomes null; other text is trimmed.
     */
    private static String emptyToNull(String value) {
        return (value == null || "".equals(value.trim())) ? null : value.trim();
    }

    /** Updates the account's name, description and account fields from the form. */
    public DataObject updateAccount(AccountDefForm form, Long accountId, String ciTypeId, HttpServletRequest request, boolean hasAttachments) throws Exception {
        DataObject orgDO = get("SDOrganization", eq("SDOrganization", "ORG_ID", accountId));
        // The organisation's name and description change only when its row exists; the remaining
        // steps run either way.
        if (orgDO.containsTable("SDOrganization")) {
            Row orgRow = orgDO.getFirstRow("SDOrganization");
            orgRow.set("NAME", form.getAccountName());
            orgRow.set("DESCRIPTION", form.getDescription());
            orgDO.updateRow(orgRow);
            DataAccessUtil.getInstance().update(orgDO);
        }
        writeAccountFields(form, accountId);
        // Built with operation update, so no new CI is added here.
        DataObject portalDO = addOrUpdatePortalAccountMapping(form, accountId, request, ciTypeId, "update");
        saveChangesToDB(form, accountId, true, portalDO);
        if (form.getDomainNames() != null) {
            updateMailDomains(accountId, toList(form.getDomainNames()));
        }
        if (hasAttachments) {
            addAttachments(accountId, request);
        }
        return getAccountDetails(accountId);
    }

    /**
     * The account's PortalAccounts row (added when missing, in the call's help desk) with the form's sales rep. On "add" the
     * account's CI (table CI, of the account CI type) is added too, and its id goes to the form and
     * to PortalAccounts.CIID.
     */
    public DataObject addOrUpdatePortalAccountMapping(AccountDefForm form, Long accountId, HttpServletRequest request, String ciTypeId, String operation) throws Exception {
        // Builds but doesn't write. A found row will be updated; a missing one is created in a new
        // DataObject for the current help desk with status ACTIVE. saveChangesToDB writes the
        // result.
        DataObject portalDO = get("PortalAccounts", eq("PortalAccounts", "ACCOUNTID", accountId));
        Row portalRow;
        boolean exists = portalDO.containsTable("PortalAccounts");
        if (exists) {
            portalRow = portalDO.getFirstRow("PortalAccounts");
        } else {
            portalDO = DataAccessUtil.getInstance().constructDataObject();
            portalRow = new Row("PortalAccounts");
            portalRow.set("ACCOUNTID", accountId);
            portalRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
            setStatusForNewPortalAccountsRow(portalRow);
            portalDO.addRow(portalRow);
        }
        // A CI is added only on add, and only when the form has no CI id yet. Its type is the
        // given ciTypeId, else the Account CI type.
        if ("add".equals(operation) && toLong(form.getCiId()) == null) {
            DataObject ciDO = DataAccessUtil.getInstance().constructDataObject();
            Row ciRow = new Row("CI");
            ciRow.set("CITYPEID", ciTypeId != null ? toLong(ciTypeId) : getAccountCITypeID());
            ciDO.addRow(ciRow);
            ciDO = DataAccessUtil.getInstance().add(ciDO);
            // The new CI id is written back to the form so it reaches PortalAccounts.CIID below.
            form.setCiId(String.valueOf(ciDO.getFirstValue("CI", "CIID")));
        }
        if (form.getSalesRep() != null) {
            // Blank sales rep text stores null.
            portalRow.set("SALESREP_ID", toLong(form.getSalesRep()));
        }
        if (form.getCiId() != null) {
            portalRow.set("CIID", toLong(form.getCiId()));
        }
        if (exists) {
            // Only a fetched row needs updateRow; a new row is already in the DataObject as added.
            portalDO.updateRow(portalRow);
        }
        return portalDO;
    }

    public void setStatusForNewPortalAccountsRow(Row portalRow) {
        // Every new PortalAccounts row starts as ACTIVE.
        portalRow.set("STATUS", "ACTIVE");
    }

    /** Writes the account's PortalAccounts rows built by addOrUpdatePortalAccountMapping. */
    public void saveChangesToDB(AccountDefForm form, Long accountId, boolean isUpdate, DataObject dataObject) throws Exception {
        // A null or empty DataObject writes nothing.
        if (dataObject == null || dataObject.isEmpty()) {
            return;
        }
        // Update or add is decided by whether the account has a PortalAccounts row in the database
        // at this moment, not by isUpdate.
        boolean exists = DBUtilities.getInstance().getResultObject("PortalAccounts", eq("PortalAccounts", "ACCOUNTID", accountId), "ACCOUNTID") != null;
        if (exists) {
            DataAccessUtil.getInstance().update(dataObject);
        } else {
            DataAccessUtil.getInstance().add(dataObject);
        }
    }

    public void populateSystemLogsForAccount(AccountDefForm form) {
        // Logs the account name and the id the form carries.
        logger.log(Level.INFO, "Account saved: {0} ({1})", new Object[]{form.getAccountName(), form.getItemID()});
    }

    /** Adds the account's CI and the account itself from the form; returns the account id. */
    public Long accountCIAddition(AccountDefForm form) throws Exception {
        // No request and no attachments, so only the form's data is saved, with the CI type taken
        // from the form.
        DataObject accDO = addAccount(form, ServiceDeskUtil.getInstance().getUserId(), form.getCiTypeId(), null, false);
        return toLong(accDO.getFirstValue("SDOrganization", "ORG_ID"));
    }

    public Long accountCIUpdation(AccountDefForm form, Long accountId) throws Exception {
        // Returns the id it was given.
        updateAccount(form, accountId, form.getCiTypeId(), null, false);
        return accountId;
    }

    /**
     * Each key of udfData is taken as an AccountAdditionalFields column name, and the account has
     * one such row. A found row gets the values and is updated, else a new row is added; null or
     * empty data does nothing.
     */
    public void addOrUpdateUDFFieldsData(Long accountId, HashMap udfData) throws Exception {
        if (udfData == null || udfData.isEmpty()) {
            return;
        }
        DataObject udfDO = get("AccountAdditionalFields", eq("AccountAdditionalFields", "ACCOUNTID", accountId));
        boolean exists = udfDO.containsTable("AccountAdditionalFields");
        Row row = exists ? udfDO.getFirstRow("AccountAdditionalFields") : new Row("AccountAdditionalFields");
        row.set("ACCOUNTID", accountId);
        for (Object key : udfData.keySet()) {
            row.set(key.toString(), udfData.get(key));
        }
        if (exists) {
            udfDO.updateRow(row);
            DataAccessUtil.getInstance().update(udfDO);
        } else {
            udfDO = DataAccessUtil.getInstance().constructDataObject();
            udfDO.addRow(row);
            DataAccessUtil.getInstance().add(udfDO);
        }
    }

    /** Account additional fields (AccountAdditionalFieldsInfo) as JSON: name, column, type. */
    public JSONArray getAccountUDFFieldsInJsonArray() throws Exception {
        JSONArray fields = new JSONArray();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AccountAdditionalFieldsInfo"));
        sq.addSelectColumn(Column.getColumn("AccountAdditionalFieldsInfo", "*"));
        DataObject dobj = get(sq);
        if (dobj.containsTable("AccountAdditionalFieldsInfo")) {
            Iterator it = dobj.getRows("AccountAdditionalFieldsInfo");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                JSONObject field = new JSONObject();
                field.put("label", row.get("LABEL"));
                field.put("column", row.get("COLUMNNAME"));
                field.put("type", row.get("TYPE"));
                // options holds the pick-list text that isValidAccountUDFFieldValue checks
                // against.
                field.put("options", row.get("OPTIONS"));
                fields.put(field);
            }
        }
        return fields;
    }

    /** A pick-list value must be one of the field's options; other values pass. */
    public boolean isValidAccountUDFFieldValue(String value, JSONObject customField) {
        // options is comma-separated, and each option is trimmed and compared exactly with the
        // value. With "Gold, Silver" the value Silver passes, while silver or " Silver" fails. No
        // options, or the text null, lets every value pass.
        String options = customField.optString("options", null);
        if (options == null || "".equals(options) || "null".equals(options)) {
            return true;
        }
        for (String option : options.split(",")) {
            if (option.trim().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** Names of the given additional fields that are account CI fields. */
    public HashSet getAccountCIConfFields(Set<String> fieldKeys) throws Exception {
        HashSet confFields = new HashSet();
        JSONArray udfs = getAccountUDFFieldsInJsonArray();
        for (int i = 0; i < udfs.length(); i++) {
            String column = udfs.getJSONObject(i).optString("column");
            // Keeps the given keys that are column names of additional fields.
            if (fieldKeys.contains(column)) {
                confFields.add(column);
            }
        }
        return confFields;
    }

    /** Column names of the account additional fields. */
    public LinkedHashSet<String> getConfiguredAccFieldsForAPI() throws Exception {
        // Column names in the order the fields come back.
        LinkedHashSet<String> fields = new LinkedHashSet<String>();
        JSONArray udfs = getAccountUDFFieldsInJsonArray();
        for (int i = 0; i < udfs.length(); i++) {
            fields.add(udfs.getJSONObject(i).optString("column"));
        }
        return fields;
    }

    public Long getAccountCITypeID() throws Exception {
        // Id of the CI type named Account, or null.
        return toLong(DBUtilities.getInstance().getResultObject("CIType", eq("CIType", "TYPENAME", "Account"), "CITYPEID"));
    }

    public void setCIInfoPropsInRequest(HttpServletRequest request, String ciTypeId, String accountId, Long ciId) throws Exception {
        request.setAttribute("ciTypeId", ciTypeId);
        // Without a CI id, it is looked up from the account's PortalAccounts row. An account id of
        // null or the text null leaves it null.
        if (ciId == null && accountId != null && !"null".equals(accountId)) {
            ciId = toLong(DBUtilities.getInstance().getResultObject("PortalAccounts", eq("PortalAccounts", "ACCOUNTID", toLong(accountId)), "CIID"));
        }
        request.setAttribute("ciId", ciId);
    }

    public void createSuperGroupForAccount(Long accountId, String accountName) throws Exception {
        DataObject ugDO = DataAccessUtil.getInstance().constructDataObject();
        Row ugRow = new Row("UserGroups");
        ugRow.set("NAME", accountName);
        ugDO.addRow(ugRow);
        // The user group is added first, since the mapping needs the ID its add returns; the
        // mapping then marks it as the account's super group under the account's name.
        ugDO = DataAccessUtil.getInstance().add(ugDO);
        DataObject mapDO = DataAccessUtil.getInstance().constructDataObject();
        Row mapRow = new Row("UserGroupsAccMapping");
        mapRow.set("USERGROUPID", ugDO.getFirstValue("UserGroups", "ID"));
        mapRow.set("ACCOUNTID", accountId);
        mapRow.set("USERGROUPNAME", accountName);
        mapRow.set("ISSUPERGROUP", Boolean.TRUE);
        mapDO.addRow(mapRow);
        DataAccessUtil.getInstance().add(mapDO);
    }

    /** Copies the MSP organisation's notification contents to the new account. */
    public void createNotificationsForAccount(Long accountId) throws Exception {
        // Copies each notification mapping of the MSP organisation to the new account in one add;
        // when none are found nothing is added.
        DataObject notifyDO = get("NotifyRulesAccountMapping", eq("NotifyRulesAccountMapping", "ACCOUNTID", getMSPOrganization()));
        if (!notifyDO.containsTable("NotifyRulesAccountMapping")) {
            return;
        }
        DataObject newDO = DataAccessUtil.getInstance().constructDataObject();
        Iterator it = notifyDO.getRows("NotifyRulesAccountMapping");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            Row newRow = new Row("NotifyRulesAccountMapping");
            newRow.set("NOTIFICATIONID", row.get("NOTIFICATIONID"));
            newRow.set("ACCOUNTID", accountId);
            newDO.addRow(newRow);
        }
        DataAccessUtil.getInstance().add(newDO);
    }

    /** Adds or updates the account's advisory (AccountAdvisory row advisoryId, a new one when null). */
    public void handleAdvisoryOperation(Long advisoryId, String advisory, Object enabled, Long accountId) throws Exception {
        // With an advisory id, that row is edited; without one, the account's first advisory row
        // is. Only when nothing matches is a row added.
        Criteria crit = (advisoryId != null) ? eq("AccountAdvisory", "ACCOUNTADVISORYID", advisoryId) : eq("AccountAdvisory", "ACCOUNTID", accountId);
        DataObject advDO = get("AccountAdvisory", crit);
        boolean exists = advDO.containsTable("AccountAdvisory");
        Row row = exists ? advDO.getFirstRow("AccountAdvisory") : new Row("AccountAdvisory");
        row.set("ACCOUNTID", accountId);
        row.set("ADVISORY", advisory);
        // Enabled is true only for text equal to true ignoring case; null and anything else give
        // false.
        row.set("ISENABLED", enabled == null ? Boolean.FALSE : Boolean.valueOf(enabled.toString()));
        if (exists) {
            advDO.updateRow(row);
            DataAccessUtil.getInstance().update(advDO);
        } else {
            advDO = DataAccessUtil.getInstance().constructDataObject();
            advDO.addRow(row);
            DataAccessUtil.getInstance().add(advDO);
        }
    }

    // ---------------------------------------------------------------- mail domains, logos

    public ArrayList getMailDomains(Long accountId) throws Exception {
        ArrayList domains = new ArrayList();
        // The account's MAILDOMAIN values as stored.
        DataObject dobj = get("EMailDomainAccountMapping", eq("EMailDomainAccountMapping", "ACCOUNTID", accountId));
        if (dobj.containsTable("EMailDomainAccountMapping")) {
            Iterator it = dobj.getRows("EMailDomainAccountMapping");
            while (it.hasNext()) {
                domains.add(((Row) it.next()).get("MAILDOMAIN"));
            }
        }
        return domains;
    }

    /** Replaces the account's mail domains with the given ones. */
    public void updateMailDomains(Long accountId, ArrayList domains) throws Exception {
        // All existing domains are deleted first, so a null or empty list leaves the account with
        // none. Each new domain is trimmed, and duplicates are kept.
        DataAccess.delete("EMailDomainAccountMapping", eq("EMailDomainAccountMapping", "ACCOUNTID", accountId));
        if (domains == null || domains.isEmpty()) {
            return;
        }
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        for (Object domain : domains) {
            Row row = new Row("EMailDomainAccountMapping");
            row.set("ACCOUNTID", accountId);
            row.set("MAILDOMAIN", domain.toString().trim());
            dobj.addRow(row);
        }
        DataAccessUtil.getInstance().add(dobj);
    }

    public void setDomainNames(HttpServletRequest request, Long accountId) throws Exception {
        // Puts the account's domain list on the request as domainNames.
        request.setAttribute("domainNames", getMailDomains(accountId));
    }

    public void updateSenderInOutgoingMailServer(Long accountId, String senderName) throws Exception {
        // Sets the account's SENDERNAME and nothing else.
        UpdateQuery upd = new UpdateQueryImpl("AccountDefinition");
        upd.setUpdateColumn("SENDERNAME", senderName);
        upd.setCriteria(eq("AccountDefinition", "ORG_ID", accountId));
        DataAccessUtil.getInstance().update(upd);
    }

    /** Copies an uploaded logo into the web application's custom images folder. */
    public void loadImage(File file, String fileName, HttpServletRequest request) throws Exception {
        // A missing file does nothing. The images/custom folder is created if needed, and a logo
        // of the same name is replaced.
        if (file == null || !file.exists()) {
            return;
        }
        File dir = new File(request.getServletContext().getRealPath("/images/custom"));
        dir.mkdirs();
        Files.copy(file.toPath(), new File(dir, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    // ---------------------------------------------------------------- sites

    /** Adds a site (SDOrganization, SiteDefinition, its "Unassigned" department) under the account; returns its id. */
    public Long createSite(String siteName, Long accountId) throws Exception {
        // The site is an SDOrganization row first, so its ORG_ID becomes SITEID. The site
        // definition, the account mapping and the Unassigned department are then written in one
        // add.
        Long siteId = addOrganization(siteName, null);
        DataObject siteDO = DataAccessUtil.getInstance().constructDataObject();
        Row siteRow = new Row("SiteDefinition");
        siteRow.set("SITEID", siteId);
        siteRow.set("ISDELETED", Boolean.FALSE);
        siteDO.addRow(siteRow);
        Row mapRow = new Row("AccountSiteMapping");
        mapRow.set("ACCOUNTID", accountId);
        mapRow.set("SITEID", siteId);
        siteDO.addRow(mapRow);
        addUnassignedDepartment(siteDO, siteId);
        DataAccessUtil.getInstance().add(siteDO);
        return siteId;
    }

    /** Adds to a new site's rows its "Unassigned" department, where its users go until given another (MSPDeskUtil.getUnassignedDepartmentForSite). */
    public void addUnassignedDepartment(DataObject siteDO, Object siteId) throws Exception {
        // Adds the department row to the DataObject only; the caller's add writes it together with
        // the site.
        Row deptRow = new Row("DepartmentDefinition");
        deptRow.set("SITEID", siteId);
        deptRow.set("DEPTNAME", "Unassigned");
        siteDO.addRow(deptRow);
    }

    /** Sites with their account: SDOrganization + SiteDefinition + AccountSiteMapping. */
    private SelectQuery siteQuery(Criteria criteria, boolean includeDeleted) {
        // Deleted sites are left out unless includeDeleted is set; with it, only the caller's
        // criteria decide.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SiteDefinition"));
        sq.addJoin(new Join("SiteDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, 2));
        sq.addJoin(new Join("SiteDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, 2));
        sq.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
        sq.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        sq.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
        if (!includeDeleted) {
            Criteria live = eq("SiteDefinition", "ISDELETED", Boolean.FALSE);
            criteria = (criteria == null) ? live : criteria.and(live);
        }
        if (criteria != null) {
            sq.setCriteria(criteria);
        }
        // sortSites redoes this name order ignoring case.
        sq.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"), true));
        return sq;
    }

    /** site id -> [account id, site name] of the matching sites, in name order. */
    private LinkedHashMap<Long, Object[]> sites(Criteria criteria, boolean includeDeleted) throws Exception {
        LinkedHashMap<Long, Object[]> sites = new LinkedHashMap<Long, Object[]>();
        DataObject dobj = get(siteQuery(criteria, includeDeleted));
        // No mapping rows means no sites, so the map stays empty.
        if (!dobj.containsTable("AccountSiteMapping")) {
            return sites;
        }
        // Site names come from the joined SDOrganization rows, looked up by site id for each
        // mapping row.
        Map<Long, String> names = new HashMap<Long, String>();
        Iterator orgs = dobj.getRows("SDOrganization");
        while (orgs.hasNext()) {
            Row org = (Row) orgs.next();
            names.put(toLong(org.get("ORG_ID")), (String) org.get("NAME"));
        }
        Iterator it = dobj.getRows("AccountSiteMapping");
        while (it.hasNext()) {
            Row map = (Row) it.next();
            Long siteId = toLong(map.get("SITEID"));
            sites.put(siteId, new Object[]{toLong(map.get("ACCOUNTID")), names.get(siteId)});
        }
        // Each value is [account id as Long, site name].
        return (LinkedHashMap<Long, Object[]>) sortSites(sites);
    }

    private Map<Long, Object[]> sortSites(Map<Long, Object[]> sites) {
        List<Map.Entry<Long, Object[]>> entries = new ArrayList<Map.Entry<Long, Object[]>>(sites.entrySet());
        // Names are compared ignoring case, so beta follows Alpha; List.sort is stable, so equal
        // names keep their earlier order.
        entries.sort((a, b) -> String.valueOf(a.getValue()[1]).compareToIgnoreCase(String.valueOf(b.getValue()[1])));
        LinkedHashMap<Long, Object[]> sorted = new LinkedHashMap<Long, Object[]>();
        for (Map.Entry<Long, Object[]> entry : entries) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted;
    }

    public Long getAccountForSite(Long siteId) throws Exception {
        // A null id or an unmapped site gives null.
        if (siteId == null) {
            return null;
        }
        return toLong(DBUtilities.getInstance().getResultObject("AccountSiteMapping", eq("AccountSiteMapping", "SITEID", siteId), "ACCOUNTID"));
    }

    /** Account of a site that was deleted (SiteDefinition.ISDELETED), or null. */
    public Long getAccountForDeletedSite(Long siteId) throws Exception {
        // includeDeleted lets the ISDELETED = true condition through; a live site gives null.
        Object[] site = sites(eq("SiteDefinition", "SITEID", siteId).and(eq("SiteDefinition", "ISDELETED", Boolean.TRUE)), true).get(siteId);
        return (site == null) ? null : (Long) site[0];
    }

    /** Deleted site id -> account id. */
    public Map getDeletedSiteAccountMap() throws Exception {
        HashMap<Long, Long> map = new HashMap<Long, Long>();
        for (Map.Entry<Long, Object[]> entry : sites(eq("SiteDefinition", "ISDELETED", Boolean.TRUE), true).entrySet()) {
            map.put(entry.getKey(), (Long) entry.getValue()[0]);
        }
        return map;
    }

    /** Site id -> account id of every site. */
    public Map getSiteAccountMap() throws Exception {
        HashMap<Long, Long> map = new HashMap<Long, Long>();
        // Live sites only.
        for (Map.Entry<Long, Object[]> entry : sites(null, false).entrySet()) {
            map.put(entry.getKey(), (Long) entry.getValue()[0]);
        }
        return map;
    }

    /** Account id -> site id, for the accounts owning the given sites. */
    public Map<Long, Long> getAccountsForSites(Long[] siteIds) throws Exception {
        HashMap<Long, Long> map = new HashMap<Long, Long>();
        if (siteIds == null || siteIds.length == 0) {
            return map;
        }
        // Keyed by account, so when one account owns several of the sites, the last of them in
        // name order is kept.
        for (Map.Entry<Long, Object[]> entry : sites(in("SiteDefinition", "SITEID", siteIds), false).entrySet()) {
            map.put((Long) entry.getValue()[0], entry.getKey());
        }
        return map;
    }

    public Long getDefaultSiteForAccount(Long accountId) throws Exception {
        return getDefaultSiteForAccountFromDB(accountId);
    }

    public Long getDefaultSiteForAccount(String accountId) throws Exception {
        // The text id goes through toLong: blank or null text gives null, non-numeric text throws.
        return getDefaultSiteForAccountFromDB(toLong(accountId));
    }

    public Long getDefaultSiteForAccountFromDB(Long accountId) throws Exception {
        if (accountId == null) {
            return null;
        }
        return toLong(DBUtilities.getInstance().getResultObject("AccountDefinition", eq("AccountDefinition", "ORG_ID", accountId), "DEFAULTSITEID"));
    }

    /** Site id -> name of the account's sites. */
    public HashMap getSitesForAccount(Long accountId) throws Exception {
        return getSitesForAccounts(new Long[]{accountId}, null, false);
    }

    /** Site id -> name of the account's sites the user may see (all accounts' for account 0). */
    public HashMap getSitesForAccount(Long accountId, Long userId) throws Exception {
        return getSitesForAccount(accountId, userId, false);
    }

    public HashMap getSitesForAccount(Long accountId, Long userId, boolean withAccountName) throws Exception {
        Long[] accountIds;
        // A null id or ALL_ACCOUNTS_LONG means every account the user may work on, through
        // getAllAccounts(userId).
        if (accountId == null || ALL_ACCOUNTS_LONG.equals(accountId)) {
            accountIds = (Long[]) getAllAccounts(userId).keySet().toArray(new Long[0]);
        } else {
            accountIds = new Long[]{accountId};
        }
        return getSitesForAccounts(accountIds, userId, withAccountName);
    }

    /**
     * Site id -> name of the accounts' sites; only the user's sites when the user is limited to
     * some sites (UserSiteMapping). With withAccountName the name reads "account - site".
     */
    public HashMap getSitesForAccounts(Long[] accountIds, Long userId, boolean withAccountName) throws Exception {
        LinkedHashMap result = new LinkedHashMap();
        // No accounts gives an empty map without a query.
        if (accountIds == null || accountIds.length == 0) {
            return result;
        }
        Criteria criteria = in("AccountSiteMapping", "ACCOUNTID", accountIds);
        // A user other than SDAdmin with UserSiteMapping rows sees only those sites; one without
        // such rows isn't limited.
        if (userId != null && !hasAllAccountsAccess(userId)) {
            Vector userSites = getUserSites(userId);
            if (!userSites.isEmpty()) {
                criteria = criteria.and(in("SiteDefinition", "SITEID", userSites.toArray(new Long[0])));
            }
        }
        // Account names include inactive accounts, so every site can be prefixed, as in Alpha -
        // Main.
        Map accountNames = withAccountName ? getAllAccounts() : null;
        for (Map.Entry<Long, Object[]> entry : sites(criteria, false).entrySet()) {
            String name = (String) entry.getValue()[1];
            if (withAccountName) {
                name = accountNames.get(entry.getValue()[0]) + " - " + name;
            }
            result.put(entry.getKey(), name);
        }
        return result;
    }

    /** Account id -> list of its site ids, for the given accounts (all when null). */
    public HashMap getAccountSiteMap(Long[] accountIds, Long userId, int referConfigId) throws Exception {
        HashMap map = new HashMap();
        // account 0 (ALL_ACCOUNTS_LONG) stands for every account
        Criteria criteria = (accountIds == null || java.util.Arrays.asList(accountIds).contains(ALL_ACCOUNTS_LONG)) ? null : in("AccountSiteMapping", "ACCOUNTID", accountIds);
        // The user's site limit is applied in memory below; SDAdmin and a null user see every
        // site.
        Vector userSites = (userId != null && !hasAllAccountsAccess(userId)) ? getUserSites(userId) : new Vector();
        for (Map.Entry<Long, Object[]> entry : sites(criteria, false).entrySet()) {
            if (!userSites.isEmpty() && !userSites.contains(entry.getKey())) {
                continue;
            }
            // The result maps account id -> list of its site ids, in site name order.
            ArrayList list = (ArrayList) map.get(entry.getValue()[0]);
            if (list == null) {
                list = new ArrayList();
                map.put(entry.getValue()[0], list);
            }
            list.add(entry.getKey());
        }
        return map;
    }

    /** Site id -> name ("account - site" with withAccountName) of the sites of the accounts. */
    public LinkedHashMap getSiteAccountList(Long accountId, boolean activeOnly, Long userId, String siteName, boolean withAccountName) throws Exception {
        LinkedHashMap list = new LinkedHashMap();
        // A null account id lists every account's sites; a site name narrows the list to that
        // name, ignoring case.
        Criteria criteria = (accountId == null) ? null : eq("AccountSiteMapping", "ACCOUNTID", accountId);
        if (siteName != null) {
            Criteria nameCrit = new Criteria(Column.getColumn("SDOrganization", "NAME"), siteName, QueryConstants.EQUAL, false);
            criteria = (criteria == null) ? nameCrit : criteria.and(nameCrit);
        }
        // Sites are kept only when their account is in this map. With a user it holds the user's
        // active accounts; without one it holds all accounts, or the active ones with activeOnly.
        Map accounts = (userId == null) ? getAllAccounts(activeOnly) : getAllAccounts(userId);
        for (Map.Entry<Long, Object[]> entry : sites(criteria, false).entrySet()) {
            if (!accounts.containsKey(entry.getValue()[0])) {
                continue;
            }
            String name = (String) entry.getValue()[1];
            list.put(entry.getKey(), withAccountName ? accounts.get(entry.getValue()[0]) + " - " + name : name);
        }
        return list;
    }

    /** Site id -> "account - site" names of the given sites. */
    public HashMap getSiteHashWithAccountName(Object sites) throws Exception {
        LinkedHashMap result = new LinkedHashMap();
        Map accounts = getAllAccounts();
        Map siteAccount = getSiteAccountMap();
        // Only a Map of site id -> site name is read; anything else gives an empty result.
        Iterator it = (sites instanceof Map) ? ((Map) sites).entrySet().iterator() : null;
        while (it != null && it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Long siteId = toLong(entry.getKey());
            // Keys are kept as given and parsed only to find the site's account among live sites.
            result.put(entry.getKey(), accounts.get(siteAccount.get(siteId)) + " - " + entry.getValue());
        }
        return result;
    }

    /** Site of the given name in the account, or null. */
    public Long getSiteId(Long accountId, String siteName) throws Exception {
        if (siteName == null) {
            return null;
        }
        // The name is compared trimmed and ignoring case. With no account id a site of any account
        // may match, and the first in name order wins.
        Criteria criteria = new Criteria(Column.getColumn("SDOrganization", "NAME"), siteName.trim(), QueryConstants.EQUAL, false);
        if (accountId != null) {
            criteria = criteria.and(eq("AccountSiteMapping", "ACCOUNTID", accountId));
        }
        Iterator<Long> it = sites(criteria, false).keySet().iterator();
        return it.hasNext() ? it.next() : null;
    }

    public Long getSiteId(String accountName, String siteName) throws Exception {
        // An unknown account name gives null before any site lookup.
        Long accountId = getMSPAccountId(accountName);
        if (accountId == null) {
            return null;
        }
        return getSiteId(accountId, siteName);
    }

    public JSONArray getSiteJSONForAccount(Long[] accountIds, boolean withAccountName) throws Exception {
        JSONArray array = new JSONArray();
        // No user filter: every live site of the accounts.
        for (Object entry : getSitesForAccounts(accountIds, null, withAccountName).entrySet()) {
            Map.Entry site = (Map.Entry) entry;
            array.put(new JSONObject().put("id", site.getKey()).put("name", site.getValue()));
        }
        return array;
    }

    // ---------------------------------------------------------------- users

    /** SDAdmin works on every account. */
    private boolean hasAllAccountsAccess(Long userId) throws Exception {
        // Throughout this class, the SDAdmin role stands for access to all accounts.
        return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId);
    }

    /** Account of the requester (RequesterAccountMapping), or null. */
    public Long getRequesterAccount(Long userId) throws Exception {
        if (userId == null) {
            return null;
        }
        // The requester's first mapped account.
        return toLong(DBUtilities.getInstance().getResultObject("RequesterAccountMapping", eq("RequesterAccountMapping", "USERID", userId), "ACCOUNTID"));
    }

    /** The requester's account, where the criteria (on RequesterAccountMapping or the user's SDUser row) hold. */
    public Long getRequesterAccount(Long userId, Criteria criteria) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("RequesterAccountMapping"));
        sq.addJoin(new Join("RequesterAccountMapping", "SDUser", new String[]{"USERID"}, new String[]{"USERID"}, 2));
        sq.addSelectColumn(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"));
        Criteria userCrit = eq("RequesterAccountMapping", "USERID", userId);
        // The criteria may use RequesterAccountMapping or SDUser columns, since SDUser is joined;
        // it is ANDed with the user condition.
        sq.setCriteria(criteria == null ? userCrit : userCrit.and(criteria));
        return toLong(DBUtilities.getInstance().getOneValue(RelationalAPI.getInstance().getSelectSQL(sq)));
    }

    public String getRequesterAccountName(Long userId) throws Exception {
        return getAccountName(getRequesterAccount(userId));
    }

    /** The requester's account when it is a sub-account (SubAccountToAccMapping), or null. */
    public Long getRequesterSubAccount(Long userId) throws Exception {
        Long accountId = getRequesterAccount(userId);
        if (accountId == null) {
            return null;
        }
        // Returns the account id itself when it appears as a SUBACCOUNTID, else null.
        Object sub = DBUtilities.getInstance().getResultObject("SubAccountToAccMapping", eq("SubAccountToAccMapping", "SUBACCOUNTID", accountId), "SUBACCOUNTID");
        return toLong(sub);
    }

    /** Accounts of the current user. */
    public ArrayList getUserAccounts() throws Exception {
        return getUserAccounts(ServiceDeskUtil.getInstance().getUserId());
    }

    /**
     * Accounts of the user: every account for SDAdmin; a technician's mapped accounts
     * (TechnicianAccountMapping); a requester's own account (RequesterAccountMapping).
     */
    public ArrayList<Long> getUserAccounts(Long userId) throws Exception {
        ArrayList<Long> accounts = new ArrayList<Long>();
        // A null user gives an empty list.
        if (userId == null) {
            return accounts;
        }
        // SDAdmin gets every account, inactive ones too.
        if (hasAllAccountsAccess(userId)) {
            accounts.addAll(accountMap(null, false).keySet());
            return accounts;
        }
        // Technician mappings come first, then the requester account is appended when not already
        // there. A user mapped to 3 and 5 who is a requester of 5 gives [3, 5].
        accounts.addAll(values(get("TechnicianAccountMapping", eq("TechnicianAccountMapping", "TECHNICIANID", userId)), "TechnicianAccountMapping", "ACCOUNTID"));
        Long reqAccount = getRequesterAccount(userId);
        if (reqAccount != null && !accounts.contains(reqAccount)) {
            accounts.add(reqAccount);
        }
        return accounts;
    }

    public Set getUserAccounts_ReadOnly(Long userId) throws Exception {
        return Collections.unmodifiableSet(new HashSet(getUserAccounts(userId)));
    }

    /** Sites the user is limited to (UserSiteMapping); empty when the user has no site limit. */
    public Vector getUserSites(Long userId) throws Exception {
        // An empty Vector means no site limit, which is how getSitesForAccounts and
        // getAccountSiteMap read it.
        return new Vector(values(get("UserSiteMapping", eq("UserSiteMapping", "USERID", userId)), "UserSiteMapping", "SITEID"));
    }

    /** Technicians mapped to the accounts, limited to those of the site when one is given. */
    public List<Long> getAccountTechIds(Long[] accountIds, Long siteId) throws Exception {
        List<Long> techs = values(get("TechnicianAccountMapping", in("TechnicianAccountMapping", "ACCOUNTID", accountIds)), "TechnicianAccountMapping", "TECHNICIANID");
        // With a site, only the technicians also mapped to that site remain; an empty list skips
        // the second query.
        if (siteId != null && !techs.isEmpty()) {
            Criteria siteCrit = eq("UserSiteMapping", "SITEID", siteId).and(in("UserSiteMapping", "USERID", techs.toArray(new Long[0])));
            techs = values(get("UserSiteMapping", siteCrit), "UserSiteMapping", "USERID");
        }
        return techs;
    }

    /** Account managers of the account: its requesters holding the account managers' role (SDAccountManager). */
    public Hashtable getAccManagersForAccount(Long accountId) throws Exception {
        Hashtable managers = new Hashtable();
        for (Long userId : values(get("RequesterAccountMapping", eq("RequesterAccountMapping", "ACCOUNTID", accountId)), "RequesterAccountMapping", "USERID")) {
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", userId)) {
                // String.valueOf turns a missing name into the text null.
                managers.put(userId, String.valueOf(ServiceDeskUtil.getInstance().getUserName(userId)));
            }
        }
        return managers;
    }

    /** A requester of the MSP's own organisation. */
    public boolean isMSPUser(Long userId) throws Exception {
        Long account = getRequesterAccount(userId);
        // False for a user without a requester account.
        return account != null && isMSPOrganization(account);
    }

    /**
     * Whether the current user may work on the account: SDAdmin may work on every account, a
     * technician only on the accounts mapped to him, a requester only on his own account.
     */
    public boolean isUserPermittedForAccount(Long accountId, String module) throws Exception {
        return isUserPermittedForAccount(accountId, module, true);
    }

    public boolean isUserPermittedForAccount(Long accountId, String module, boolean allowMSPOrganization) throws Exception {
        // A null account or no current user is refused.
        if (accountId == null) {
            return false;
        }
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if (userId == null) {
            return false;
        }
        // With allowMSPOrganization false, the MSP organisation is refused even for SDAdmin.
        if (!allowMSPOrganization && isMSPOrganization(accountId)) {
            return false;
        }
        // Otherwise the answer is membership in getUserAccounts, which holds every account for
        // SDAdmin.
        return getUserAccounts(userId).contains(accountId);
    }

    public boolean isUserAuthorizedForAccount(String accountId) throws Exception {
        // Text id: blank gives false, and non-numeric text throws NumberFormatException.
        Long accId = toLong(accountId);
        return accId != null && isUserPermittedForAccount(accId, null);
    }

    /** True when the user is neither SDAdmin nor mapped to the account. */
    public boolean isTechRestrictedForAccount(Long accountId, Long userId) throws Exception {
        if (accountId == null || userId == null) {
            return false;
        }
        // A null account or user counts as not restricted.
        return !getUserAccounts(userId).contains(accountId);
    }

    // ---------------------------------------------------------------- thread local

    public Long getThreadLocalAccount() {
        return MSPThreadLocal.getAccountId();
    }

    public void setThreadLocalAccount(Long accountId) {
        // Stores the id as text (null clears it) in the thread's MSPThreadLocal map and sets the
        // map back.
        HashMap map = MSPThreadLocal.get();
        map.put("1", (accountId == null) ? null : accountId.toString());
        MSPThreadLocal.set(map);
    }

    // ---------------------------------------------------------------- entities mapped to accounts

    public Long getAccountForChange(Long changeId) throws Exception {
        return toLong(DBUtilities.getInstance().getResultObject("ChangeAccountMapping", eq("ChangeAccountMapping", "CHANGEID", changeId), "ACCOUNTID"));
    }

    public ArrayList<Long> getAccountsForTemplates(Long templateId, String module) throws Exception {
        return getAccountsForTemplates(templateId, module, false);
    }

    /**
     * Accounts mapped to the item of the module in its <module>AccountMapping table; with
     * withUserAccounts, only those the current user may work on.
     */
    public ArrayList<Long> getAccountsForTemplates(Long templateId, String module, boolean withUserAccounts) throws Exception {
        // The mapping table and id column come from module: Category gives CategoryAccountMapping
        // and CATEGORYID.
        String table = module + "AccountMapping";
        String idColumn = module.toUpperCase() + "ID";
        ArrayList<Long> accounts = new ArrayList<Long>(values(get(table, eq(table, idColumn, templateId)), table, "ACCOUNTID"));
        if (withUserAccounts) {
            // Keeps only the current user's accounts.
            accounts.retainAll(getUserAccounts());
        }
        return accounts;
    }

    public ArrayList<Long> getAccountsForTemplates(Long templateId, String module, boolean withUserAccounts, List accountIds) throws Exception {
        ArrayList<Long> accounts = getAccountsForTemplates(templateId, module, withUserAccounts);
        if (accountIds != null) {
            // A null accountIds applies no further filter.
            accounts.retainAll(accountIds);
        }
        return accounts;
    }

    public JSONArray getAccMappingList(String itemTable, String itemIdCol, String allAccountsColumn, String module, String id, boolean isGlobalSupported, String mappingTable, String mappingIdCol, String accountColumn) throws Exception {
        // Wraps what TemplateAccountDetails works out for the item in a one-element array.
        TemplateAccountDetails details = new TemplateAccountDetails(itemTable, itemIdCol, allAccountsColumn, module, id, isGlobalSupported, mappingTable, mappingIdCol, accountColumn);
        JSONObject json = new JSONObject();
        json.put("availableAccountIds", details.getAvailableAccountIds());
        json.put("availableAccountNames", details.getAvailableAccountNames());
        json.put("selectedAccountIds", details.getSelectedAccountIds());
        json.put("selectedAccountNames", details.getSelectedAccountNames());
        json.put("isGlobal", details.getIsGlobal());
        return new JSONArray().put(json);
    }

    /** Whether the category is for the account: mapped to it, or to no account at all. */
    public boolean checkCategoryAccountAssociation(Long accountId, Long categoryId) throws Exception {
        List<Long> accounts = values(get("CategoryAccountMapping", eq("CategoryAccountMapping", "CATEGORYID", categoryId)), "CategoryAccountMapping", "ACCOUNTID");
        // No mapping at all means the category serves every account.
        return accounts.isEmpty() || accounts.contains(accountId);
    }

    public JSONArray getCategoriesForAccount(Long[] accountIds) throws Exception {
        // Categories mapped to any of the accounts, ordered by name.
        return idNameJSON("CategoryDefinition", "CATEGORYID", "CATEGORYNAME", "CategoryAccountMapping", "CATEGORYID", accountIds);
    }

    public JSONArray getSupportGroupForAccount(Long[] accountIds, boolean isGlobal) throws Exception {
        JSONArray groups = new JSONArray();
        Vector sites = new Vector();
        // Site ids of all the accounts' live sites; a null array covers every account.
        for (Object accountSites : getAccountSiteMap(accountIds, null, 0).values()) {
            sites.addAll((List) accountSites);
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        sq.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
        Criteria crit = eq("QueueDefinition", "ISDELETED", Boolean.FALSE);
        // Queues are limited to those sites unless isGlobal is set or no sites were found, in
        // which case every live queue is listed.
        if (!sites.isEmpty() && !isGlobal) {
            crit = crit.and(in("QueueDefinition", "SITEID", sites.toArray(new Long[0])));
        }
        sq.setCriteria(crit);
        DataObject dobj = get(sq);
        if (dobj.containsTable("QueueDefinition")) {
            Iterator it = dobj.getRows("QueueDefinition");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                groups.put(new JSONObject().put("id", row.get("QUEUEID")).put("name", row.get("QUEUENAME")));
            }
        }
        return groups;
    }

    public JSONArray getUserGroupsForAccount(Long[] accountIds) throws Exception {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, String> entry : getUsergroupsForAccounts(accountIds).entrySet()) {
            array.put(new JSONObject().put("id", entry.getKey()).put("name", entry.getValue()));
        }
        return array;
    }

    /** User group id (as text) -> name of the accounts' user groups (UserGroupsAccMapping). */
    public HashMap<String, String> getUsergroupsForAccounts(Long[] accountIds) throws Exception {
        HashMap<String, String> groups = new LinkedHashMap<String, String>();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("UserGroups"));
        sq.addJoin(new Join("UserGroups", "UserGroupsAccMapping", new String[]{"ID"}, new String[]{"USERGROUPID"}, 2));
        sq.addSelectColumn(Column.getColumn("UserGroups", "*"));
        // Groups mapped to any of the accounts, with their ids as text keys.
        sq.setCriteria(in("UserGroupsAccMapping", "ACCOUNTID", accountIds));
        DataObject dobj = get(sq);
        if (dobj.containsTable("UserGroups")) {
            Iterator it = dobj.getRows("UserGroups");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                groups.put(String.valueOf(row.get("ID")), (String) row.get("NAME"));
            }
        }
        return groups;
    }

    /**
     * Id/name list of a table's rows joined to mappingTable and matched on its ACCOUNTID, ordered
     * by name.
     */
    private JSONArray idNameJSON(String table, String idCol, String nameCol, String mappingTable, String mappingIdCol, Long[] accountIds) throws Exception {
        JSONArray array = new JSONArray();
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
        sq.addJoin(new Join(table, mappingTable, new String[]{idCol}, new String[]{mappingIdCol}, 2));
        sq.addSelectColumn(Column.getColumn(table, "*"));
        sq.setCriteria(in(mappingTable, "ACCOUNTID", accountIds));
        sq.addSortColumn(new SortColumn(Column.getColumn(table, nameCol), true));
        DataObject dobj = get(sq);
        if (dobj.containsTable(table)) {
            Iterator it = dobj.getRows(table);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                array.put(new JSONObject().put("id", row.get(idCol)).put("name", row.get(nameCol)));
            }
        }
        return array;
    }

    /** Topic groups of the account (TopicGroupsAccountMapping); with isDefault, a new mapping to the default topic group. */
    public DataObject getTopicGroupsAccountMappingDO(Long accountId) throws Exception {
        return get("TopicGroupsAccountMapping", eq("TopicGroupsAccountMapping", "ACCOUNTID", accountId));
    }

    public DataObject getTopicGroupsAccountMappingDO(Long accountId, boolean isDefault) throws Exception {
        if (!isDefault) {
            // Without isDefault, the account's stored mappings.
            return getTopicGroupsAccountMappingDO(accountId);
        }
        // With isDefault, an unsaved DataObject holding one mapping to the default topic group, or
        // no row when no group is default.
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        Object defaultGroup = DBUtilities.getInstance().getResultObject("TopicGroups", eq("TopicGroups", "ISDEFAULT", Boolean.TRUE), "TOPICGROUPID");
        if (defaultGroup != null) {
            Row row = new Row("TopicGroupsAccountMapping");
            row.set("TOPICGROUPID", defaultGroup);
            row.set("ACCOUNTID", accountId);
            dobj.addRow(row);
        }
        return dobj;
    }
}
