/*
 * Decides which accounts a template-like entity belongs to and turns that into checks and query
 * criteria, from table and column names that subclasses fill in. getAccountsForTemplate reads the
 * all-accounts flag and then the mapping rows; the validity and authorization checks build on its
 * list, while the criteria methods express the same rule as subqueries over the mapping table.
 * Every method falls back to a no-op or returns its input unchanged when a name it needs is null.
 * Under a non-MSP license, validation, criteria, the save hook and authorization all let
 * everything through.
 */
package com.adventnet.mspdesk.util;

import static com.adventnet.mspdesk.util.AccountUtil.toLong;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Account scope of templates and other entities mapped to accounts: the entity's table
 * (templateTable, id templateTableIdColumn, all-accounts flag allAccountsColumn) and its account
 * mapping table (mappingTable: mappingTableIdColumn, accountIdColumn). An entity for all accounts
 * has the account list [-1].
 */
public class MSPTemplateUtil {

    private static final Logger LOGGER = Logger.getLogger(MSPTemplateUtil.class.getName());

    /** Account id standing for "all accounts" in a template's account list. */
    public static final Long ALL_ACCOUNTS = -1L;

    /**
     * Left null by this class; a subclass sets them, and each method checks the names it needs
     * before building a query.
     */
    protected String cacheKey, templateTable, mappingTable, accountIdColumn, templateTableIdColumn, mappingTableIdColumn;
    /**
     * associatedAccountsFieldName defaults to the V3 field associated_accounts;
     * allAccountsFieldName has no default, so the all-accounts input in
     * handleTempAccMappingInAddOrEdit is ignored and getTemplateAccountJSON writes its flag under
     * checkall unless a subclass sets it.
     */
    protected String allAccountsColumn, allAccountsFieldName, associatedAccountsFieldName = "associated_accounts";
    /**
     * entityName is the input JSON key read by handleTempAccMappingInAddOrEdit and appears in log
     * text; the message key is what validateAccountAndTemplate throws.
     */
    protected String entityName, validationErrorMessage = "sdp.api.v3.validation.account.template.invalid";

    protected MSPTemplateUtil() {
    }

    /** Whether the entity's table and account mapping table are known. */
    protected boolean isAccountMappingKnown() {
        // allAccountsColumn is not required here: the mapping names alone are enough for the
        // criteria and authorization paths.
        return templateTable != null && templateTableIdColumn != null && mappingTable != null && mappingTableIdColumn != null && accountIdColumn != null;
    }

    /** Accounts of the entity: [-1] when it is for all accounts, else its mapped accounts. */
    public ArrayList<Long> getAccountsForTemplate(Long entityId) throws Exception {
        ArrayList<Long> accountIds = new ArrayList<Long>();
        // The flag is checked first and short-circuits, so an entity flagged for all accounts
        // yields exactly [-1] even if mapping rows remain.
        if (templateTable != null && templateTableIdColumn != null && allAccountsColumn != null) {
            Object all = DBUtilities.getInstance().getResultObject(templateTable, new Criteria(Column.getColumn(templateTable, templateTableIdColumn), entityId, QueryConstants.EQUAL), allAccountsColumn);
            // The value is read as text, so Boolean true or the string true in any case counts;
            // null or anything else falls through to the mapping rows.
            if (all != null && Boolean.parseBoolean(all.toString())) {
                accountIds.add(ALL_ACCOUNTS);
                return accountIds;
            }
        }
        // Without the mapping names the list is empty, the same as an entity with no accounts;
        // isAuthorizedForTemplate tells the two apart by calling isAccountMappingKnown again.
        if (!isAccountMappingKnown()) {
            return accountIds;
        }
        DataObject dobj = DataAccessUtil.getInstance().get(mappingTable, new Criteria(Column.getColumn(mappingTable, mappingTableIdColumn), entityId, QueryConstants.EQUAL));
        if (dobj.containsTable(mappingTable)) {
            Iterator it = dobj.getRows(mappingTable);
            while (it.hasNext()) {
                Long accountId = toLong(((Row) it.next()).get(accountIdColumn));
                // Null account ids are skipped and repeats kept once, so the list follows row
                // order with each account at most once.
                if (accountId != null && !accountIds.contains(accountId)) {
                    accountIds.add(accountId);
                }
            }
        }
        return accountIds;
    }

    public boolean isTemplateValidForAccount(Long entityId, Long accountId) throws Exception {
        List<Long> accounts = getAccountsForTemplate(entityId);
        // Example: accounts [-1] allow any account id, even null; accounts [5, 7] allow only 5 and
        // 7; an empty list allows none.
        return accounts.contains(ALL_ACCOUNTS) || accounts.contains(accountId);
    }

    /** Throws the entity's validation error when the template is not for the account. */
    public void validateAccountAndTemplate(Long accountId, EntityBeanObject template, Entity entity) throws Exception {
        // No account, no template or a non-MSP license skips the check; a template bean with no id
        // is also let through below.
        if (accountId == null || template == null || !ServiceDeskUtil.isMSPLicense()) {
            return;
        }
        Long templateId = toLong(template.opt("id"));
        if (templateId != null && !isTemplateValidForAccount(templateId, accountId)) {
            throw new SDPAPIException(validationErrorMessage, 4001, "template");
        }
    }

    /** Entities for any of the accounts: those for all accounts and those mapped to one of them. */
    public Criteria getTemplateScopeCriteria(Object[] accountIds) throws Exception {
        // Returns null instead of a criteria that matches nothing, so callers must read null as no
        // limit, as mergeTemplateScopeCriteria does; an empty array still builds a scope.
        if (accountIds == null || !isAccountMappingKnown()) {
            return null;
        }
        SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable(mappingTable));
        subQuery.addSelectColumn(Column.getColumn(mappingTable, mappingTableIdColumn));
        subQuery.setCriteria(new Criteria(Column.getColumn(mappingTable, accountIdColumn), accountIds, QueryConstants.IN));
        // Entity ids are matched against the mapping ids the subquery selects, so an entity mapped
        // to any one of the accounts qualifies.
        Criteria scope = new Criteria(Column.getColumn(templateTable, templateTableIdColumn), new DerivedColumn(mappingTableIdColumn, subQuery), QueryConstants.IN);
        if (allAccountsColumn != null) {
            // The all-accounts test is OR-ed in, so flagged entities pass whatever accounts are
            // asked for.
            scope = scope.or(new Criteria(Column.getColumn(templateTable, allAccountsColumn), Boolean.TRUE, QueryConstants.EQUAL));
        }
        return scope;
    }

    /** The criteria limited to the thread's account, or to the user's accounts when none is set. */
    public Criteria mergeTemplateScopeCriteria(Criteria criteria) throws Exception {
        return mergeTemplateScopeCriteria(criteria, null);
    }

    /**
     * The criteria limited to the given accounts (when none, or only a null one, is given: as
     * mergeTemplateScopeCriteria(criteria)); a given criteria is narrowed itself, so a caller that
     * keeps the object it passed sees the limit too.
     */
    public Criteria mergeTemplateScopeCriteria(Criteria criteria, Object[] accountIds) throws Exception {
        if (!ServiceDeskUtil.isMSPLicense()) {
            return criteria;
        }
        // A single null element counts as no accounts, so a caller that wraps a possibly null
        // account id in an array gets the default scope.
        if (accountIds == null || (accountIds.length == 1 && accountIds[0] == null)) {
            Long threadAccount = MSPThreadLocal.getAccountId();
            // An account id of 0 is treated the same as no thread account.
            if (threadAccount != null && !threadAccount.equals(0L)) {
                accountIds = new Long[]{threadAccount};
            } else {
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                // With no current user, or for an SDAdmin user, the criteria comes back unlimited.
                if (userId == null || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
                    return criteria;
                }
                // A user with no accounts yields an empty array, which still goes on to build a
                // scope rather than returning the criteria unlimited.
                accountIds = AccountUtil.getInstance().getUserAccounts(userId).toArray(new Long[0]);
            }
        }
        Criteria scope = getTemplateScopeCriteria(accountIds);
        if (scope == null) {
            return criteria;
        }
        // andInPlace narrows the passed object, so when a criteria is given the returned value is
        // that same object.
        return (criteria == null) ? scope : criteria.andInPlace(scope);
    }

    /** Leaves out entities that are neither for all accounts nor mapped to an account. */
    public Criteria hideEntitiesWithoutAccountConfigured(Criteria criteria) throws Exception {
        if (!ServiceDeskUtil.isMSPLicense() || !isAccountMappingKnown()) {
            return criteria;
        }
        SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable(templateTable));
        subQuery.addSelectColumn(Column.getColumn(templateTable, templateTableIdColumn));
        subQuery.addJoin(new Join(templateTable, mappingTable, new String[]{templateTableIdColumn}, new String[]{mappingTableIdColumn}, 1));
        // An entity without an account is one whose mapping account reads null and, when the flag
        // column exists, is not flagged for all accounts.
        Criteria noAccount = new Criteria(Column.getColumn(mappingTable, accountIdColumn), (Object) null, QueryConstants.EQUAL);
        if (allAccountsColumn != null) {
            noAccount = noAccount.and(new Criteria(Column.getColumn(templateTable, allAccountsColumn), Boolean.FALSE, QueryConstants.EQUAL));
        }
        subQuery.setCriteria(noAccount);
        // Called after the subquery's criteria is set, so a subclass hook can add to it; the base
        // hook leaves it as is.
        modifySubQueryForAGConfiguredEntities(subQuery);
        // NOT IN over that subquery keeps flagged entities and those with a mapped account.
        Criteria hide = new Criteria(Column.getColumn(templateTable, templateTableIdColumn), new DerivedColumn(templateTableIdColumn, subQuery), QueryConstants.NOT_IN);
        return (criteria == null) ? hide : criteria.and(hide);
    }

    /** Hook for entities whose accounts may also come through account groups. */
    protected void modifySubQueryForAGConfiguredEntities(SelectQueryImpl subQuery) {
    }

    /**
     * Keeps the all-accounts flag and the account mapping rows of the entity consistent with the
     * input: all accounts drops the mapping rows; given accounts clear the flag.
     */
    public DataObject handleTempAccMappingInAddOrEdit(APIRequest apiRequest, DataObject dObj) throws DataAccessException {
        // Returns dObj untouched without MSP, a DataObject or request input; otherwise it only
        // changes rows inside the passed DataObject and returns it.
        if (!ServiceDeskUtil.isMSPLicense() || dObj == null || apiRequest.inputData == null) {
            return dObj;
        }
        JSONObject inputData = apiRequest.inputData.getInputJSON();
        // Also skips when the input lacks the entity's key, the flag column is unknown, or dObj
        // holds no entity row.
        if (inputData == null || entityName == null || !inputData.has(entityName) || allAccountsColumn == null || templateTable == null || !dObj.containsTable(templateTable)) {
            return dObj;
        }
        JSONObject inputJson = inputData.getJSONObject(entityName);
        Row row = dObj.getRow(templateTable);
        // The all-accounts input wins: when it is true, any accounts sent with it are ignored and
        // the mapping rows are dropped.
        if (allAccountsFieldName != null && inputJson.optBoolean(allAccountsFieldName)) {
            if (mappingTable != null && dObj.containsTable(mappingTable)) {
                // A null criteria deletes every mapping-table row this DataObject holds.
                dObj.deleteRows(mappingTable, (Criteria) null);
            }
            row.set(allAccountsColumn, Boolean.TRUE);
            dObj.updateRow(row);
        } else {
            JSONArray accounts = inputJson.optJSONArray(associatedAccountsFieldName);
            // A missing or empty account list leaves the flag as stored, so an edit sending
            // neither field keeps the current state.
            if (accounts != null && !accounts.isEmpty()) {
                row.set(allAccountsColumn, Boolean.FALSE);
                dObj.updateRow(row);
            }
        }
        return dObj;
    }

    /**
     * A user limited to some accounts may reach an entity only when it is for all accounts or for
     * one of his accounts.
     */
    public boolean isAuthorizedForTemplate(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // A non-MSP license, or a request lacking an entity id or user id, is allowed.
        if (!ServiceDeskUtil.isMSPLicense() || apiRequest == null || apiRequest.entityId == null || apiRequest.userId == null) {
            return true;
        }
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId)) {
            return true;
        }
        ArrayList<Long> accounts = getAccountsForTemplate(apiRequest.entityId);
        // An empty list means open only when the mapping is unknown; an entity with known mapping
        // and no accounts is closed to non-admins.
        if ((accounts.isEmpty() && !isAccountMappingKnown()) || accounts.contains(ALL_ACCOUNTS)) {
            return true;
        }
        // retainAll cuts the entity's list to the user's accounts and any overlap grants access.
        // Example: entity [5, 7] and user [7, 9] leave [7], so true.
        accounts.retainAll(AccountUtil.getInstance().getUserAccounts(apiRequest.userId));
        return !accounts.isEmpty();
    }

    /** Puts the account a list is searched for (search_criteria on account) in the thread local. */
    public void setListInfoAccountInThreadLocal(ListInfo listInfo) throws Exception {
        if (listInfo == null || listInfo.getListInfo() == null) {
            return;
        }
        JSONArray searchCriteria = listInfo.getListInfo().optJSONArray("search_criteria");
        if (searchCriteria == null) {
            return;
        }
        for (int i = 0; i < searchCriteria.length(); i++) {
            JSONObject criterion = searchCriteria.optJSONObject(i);
            // A non-object entry gets an empty field name, which never matches, so the loop moves
            // on.
            String field = (criterion == null) ? "" : criterion.optString("field");
            // Only the first criterion on account.id or on the associated accounts field is used;
            // the method returns after it even when it carries no value.
            if ("account.id".equals(field) || (associatedAccountsFieldName + ".id").equals(field)) {
                JSONArray values = criterion.optJSONArray("values");
                // The first element of values is taken when values exists, otherwise value; an
                // object value is reduced to its id.
                Object value = (values != null) ? values.opt(0) : criterion.opt("value");
                if (value instanceof JSONObject) {
                    value = ((JSONObject) value).opt("id");
                }
                if (value != null) {
                    java.util.HashMap map = MSPThreadLocal.get();
                    // The account goes in as text under key 1 of the thread's map.
                    map.put("1", value.toString());
                    MSPThreadLocal.set(map);
                }
                return;
            }
        }
    }

    public JSONObject getTemplateAccountJSON(Long entityId) {
        return getTemplateAccountJSON(entityId, null);
    }

    /** Accounts of the entity and the other accounts, as [{id, name}] lists. */
    public JSONObject getTemplateAccountJSON(Long entityId, Long defaultAccountId) {
        JSONObject json = new JSONObject();
        try {
            // Each account from getAllAccounts lands in exactly one of the two lists, in that
            // map's iteration order.
            Map<Long, String> all = AccountUtil.getInstance().getAllAccounts(true);
            List<Long> accounts = (entityId == null) ? new ArrayList<Long>() : getAccountsForTemplate(entityId);
            // The default account is used only when the entity has no id or no accounts, so it
            // preselects an account for a new entity.
            if (accounts.isEmpty() && defaultAccountId != null) {
                accounts.add(defaultAccountId);
            }
            JSONArray associated = new JSONArray();
            JSONArray available = new JSONArray();
            for (Map.Entry<Long, String> entry : all.entrySet()) {
                JSONObject account = new JSONObject().put("id", entry.getKey().toString()).put("name", entry.getValue());
                if (accounts.contains(entry.getKey())) {
                    associated.put(account);
                } else {
                    available.put(account);
                }
            }
            // The flag is true only when the list holds -1.
            json.put(allAccountsFieldName == null ? "checkall" : allAccountsFieldName, accounts.contains(ALL_ACCOUNTS));
            json.put(associatedAccountsFieldName, associated);
            json.put("available_accounts", available);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting accounts JSON for " + entityName + " " + entityId, e);
        }
        return json;
    }

    /** Tables whose changes invalidate cached account lists of this entity. */
    protected List<String> getTableList() {
        // Only names that are set are listed, so with neither set the list is empty.
        List<String> tables = new ArrayList<String>();
        if (templateTable != null) {
            tables.add(templateTable);
        }
        if (mappingTable != null) {
            tables.add(mappingTable);
        }
        return tables;
    }
}
