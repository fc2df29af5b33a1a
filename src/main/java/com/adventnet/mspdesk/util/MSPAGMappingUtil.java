/*
 * Scopes entities to MSP accounts through account groups as well as through directly mapped
 * accounts. The account-group metadata is read once per instance from the entity's account_group
 * collection field: the mapping table, its columns and the input field name. getInstance keeps one
 * instance per entity name. Reads combine the superclass results with account-group queries and
 * cache account ids and group maps in an LRU cache. Writes clear direct account rows when groups
 * are supplied, and clear group rows when accounts or the all-accounts flag are supplied. A group
 * change is pushed to each mapped entity through internal get and update API calls.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSPAGMappingUtil extends MSPAccMappingUtil {

    private static final Logger LOGGER = Logger.getLogger(MSPAGMappingUtil.class.getName());
    /**
     * Only loadAttributes writes these four fields, and they stay null when the entity has no
     * account_group collection field.
     */
    protected String agMappingTable, agMappingAGIdColumn, agMappingIdColumn, agFieldName;
    /**
     * Field initializers run after super(entity) returns, so this key is built from the cacheKey
     * value set by then. Group maps are cached under it, apart from the account-id cache.
     */
    protected String agCacheKey = "AG_" + cacheKey;
    // Entities whose account scope is not resolved through account groups
    private final ArrayList<String> entitiesNeedsToSkipAGCriteria = new ArrayList<>(Arrays.asList(new String[0]));

    public MSPAGMappingUtil(Entity entity) {
        super(entity);
        loadAttributes(entity);
    }

    private void loadAttributes(Entity entity) {
        // Finds this entity's account_group collection field. Its table, column and name describe
        // the entity-to-group mapping table.
        Field agField = EntityFields.getCollectionFieldFromParentEntity(Entity.getByName("account_group"), entity);
        if (agField != null) {
            agMappingTable = agField.getTableName();
            agMappingAGIdColumn = agField.getColumnName();
            agFieldName = agField.getName();
            try {
                // Resolves the mapping-table column that refers back to templateTable. If the
                // lookup throws, the error is logged and only agMappingIdColumn stays null.
                agMappingIdColumn = SDPMetaDataUtil.getReferringColumnName(templateTable, agMappingTable, entity);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured while trying to get mappingTableIdColumn.");
            }
        }
    }

    /**
     * Shared registry of one instance per entity name, filled lazily by getInstance and never
     * cleared here.
     */
    private static HashMap<String, MSPAGMappingUtil> mspAGMapUtils = new HashMap<String, MSPAGMappingUtil>();

    /**
     * Returns the instance cached under the entity's name, or builds, stores and returns a new
     * one. Two Entity objects with the same name therefore share an instance.
     */
    public static MSPAGMappingUtil getInstance(Entity entity) {
        String entityName = entity.getName();
        if (mspAGMapUtils.containsKey(entityName)) {
            return (MSPAGMappingUtil) mspAGMapUtils.get(entityName);
        }
        MSPAGMappingUtil mspAGMappingUtil = new MSPAGMappingUtil(entity);
        mspAGMapUtils.put(entityName, mspAGMappingUtil);
        return mspAGMappingUtil;
    }

    /**
     * Checks the registry by name first, so Entity.getByName runs only on a miss.
     */
    public static MSPAGMappingUtil getInstance(String entityName) {
        if (mspAGMapUtils.containsKey(entityName)) {
            return (MSPAGMappingUtil) mspAGMapUtils.get(entityName);
        }
        return getInstance(Entity.getByName(entityName));
    }

    /**
     * Returns the account ids of the entity, resolving them through its account groups
     * when no accounts are mapped directly.
     *
     * @param entityId Long value which holds the Entity ID
     * @return ArrayList of account Ids
     */
    @Override
    public ArrayList<Long> getAccountsForTemplate(Long entityId) throws Exception {
        // The superclass supplies the directly mapped ids. Group resolution below runs only when
        // that list is empty, so direct mappings take precedence.
        ArrayList<Long> accountIds = super.getAccountsForTemplate(entityId);
        if (isSkipAGCriteria()) {
            return accountIds;
        }
        if (accountIds.isEmpty()) {
            try {
                SelectQueryImpl sql = new SelectQueryImpl(new Table(this.agMappingTable));
                // Walks from the mapping table to the group-to-account table to SDOrganization.
                // The criteria limit it to rows whose mapping id is entityId, and organizations
                // are sorted by NAME.
                sql.addJoin(new Join(this.agMappingTable, "AccountGroupsAccountMapping", new String[]{this.agMappingAGIdColumn}, new String[]{"GROUPID"}, 1));
                sql.addJoin(new Join("AccountGroupsAccountMapping", "SDOrganization", new String[]{"ACCOUNTID"}, new String[]{"ORG_ID"}, 1));
                sql.addSelectColumn(Column.getColumn(this.agMappingTable, "*"));
                sql.addSelectColumn(Column.getColumn("AccountGroupsAccountMapping", "*"));
                sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
                sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
                sql.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"), true));
                sql.setCriteria(new Criteria(new Column(this.agMappingTable, this.agMappingIdColumn), entityId, 0));
                DataObject dob = DataAccessUtil.getInstance().get(sql);
                LOGGER.log(Level.INFO, "Account DO for a {0} id: {1} is: {2}", new Object[]{entityName, entityId, dob});
                // distinct() drops equal SDOrganization rows before ORG_ID is read from each one.
                accountIds = (ArrayList<Long>) dob.getRowsAsStream("SDOrganization").distinct().map(r -> {
                    return r.getLong("ORG_ID");
                }).collect(Collectors.toList());
                List tables = this.getTableList();
                // Stores the group-derived ids under the same cacheKey the superclass uses,
                // together with the table list from getTableList.
                CacheUtil.addToLRUCache(this.cacheKey, entityId, accountIds, tables);
            } catch (Exception e) {
                // On failure the error is logged, and the method still returns a copy of whatever
                // list accountIds holds at that point.
                LOGGER.log(Level.SEVERE, "Exception occurred while trying to get account ids of {0} id: {1}", new Object[]{entityName, entityId});
            }
        }
        // Returns a copy, so callers who modify the result do not change the list passed to the
        // cache above.
        return (ArrayList<Long>) accountIds.clone();
    }

    @Override
    public Criteria getTemplateScopeCriteria(Object[] accountIds) throws Exception {
        // A null accountIds returns the superclass criteria unchanged. Otherwise the criterion
        // from getAGCriteria is merged in with the FALSE flag; that criterion is null for
        // skip-list entities.
        Criteria scopeCriteria = super.getTemplateScopeCriteria(accountIds);
        if (accountIds != null) {
            scopeCriteria = APIFrameworkUtil.mergeCriteria(scopeCriteria, getAGCriteria(accountIds), Boolean.FALSE);
        }
        return scopeCriteria;
    }

    @Override
    public DataObject handleTempAccMappingInAddOrEdit(APIRequest apiRequest, DataObject dObj) throws DataAccessException {
        // The superclass handles direct account rows first. The group reconciliation below runs
        // only under an MSP license.
        dObj = super.handleTempAccMappingInAddOrEdit(apiRequest, dObj);
        if (!ServiceDeskUtil.isMSPLicense()) {
            return dObj;
        }
        JSONObject inputData = apiRequest.inputData.getInputJSON();
        // If the input has no entry for this entity, dObj is returned as the superclass left it
        // and the row is not touched.
        if (inputData != null && inputData.has(entityName)) {
            JSONObject inputJson = inputData.getJSONObject(entityName);
            JSONArray accountGroups = inputJson.optJSONArray(agFieldName);

            Row row = dObj.getRow(templateTable);
            // An absent or empty group array falls to the else branch, which deals with direct
            // accounts instead.
            if (accountGroups != null && !accountGroups.isEmpty()) {
                try {
                    // org.json's toList turns each group object into a map, so each id goes
                    // through toString and Long.valueOf. Numeric and string ids both parse, while
                    // a non-object element fails the cast and lands in the catch.
                    List<Long> agIds = accountGroups.toList().stream()
                            .map(accountGroup -> (HashMap) accountGroup)
                            .map(accountGroup -> Long.valueOf(accountGroup.get("id").toString())).collect(Collectors.toList());
                    Boolean haveAllAccAG = MSPAccountGroupUtil.getInstance().isContainsAllAccAgs(agIds.toArray(new Long[0]));
                    // Direct account rows are dropped when a chosen group covers all accounts, or
                    // when this entity is not in the skip list. A skip-list entity with no such
                    // group keeps them.
                    if (dObj.containsTable(mappingTable) && (haveAllAccAG || !isSkipAGCriteria())) {
                        dObj.deleteRows(mappingTable, (Criteria) null);
                    }
                    // The all-accounts flag mirrors whether any chosen group covers all accounts.
                    if (haveAllAccAG) {
                        row.set(allAccountsColumn, Boolean.TRUE);
                    } else {
                        row.set(allAccountsColumn, Boolean.FALSE);
                    }
                } catch (Exception e) {
                    // A parse or lookup failure is only logged. The row is still written back by
                    // updateRow below, with the flag it already had.
                    LOGGER.log(Level.SEVERE, "Exception occurred while try to modify dataobject for {0}", entityName);
                }
            } else {
                // With no groups supplied, existing group rows are cleared only when the input
                // sets all accounts or lists accounts. An edit that mentions neither keeps them.
                Boolean isAllAccounts = inputJson.optBoolean(allAccountsFieldName);
                JSONArray accounts = inputJson.optJSONArray(associatedAccountsFieldName);
                if ((isAllAccounts || (accounts != null && !accounts.isEmpty())) && dObj.containsTable(agMappingTable)) {
                    dObj.deleteRows(agMappingTable, (Criteria) null);
                }
                // The flag is only forced to false here. When all accounts is requested, the value
                // left by the superclass stands.
                if (!isAllAccounts) {
                    row.set(allAccountsColumn, Boolean.FALSE);
                }
            }
            dObj.updateRow(row);
        }

        return dObj;
    }

    public Map<Long, String> getAccountGroupsForEntity(Long entityId) throws Exception {
        Map<Long, String> templateAgs = null;

        try {
            // A cache hit under agCacheKey skips the query entirely.
            templateAgs = (Map<Long, String>) CacheUtil.getFromLRUCache(agCacheKey, entityId);
            if (templateAgs == null) {
                SelectQueryImpl sql = new SelectQueryImpl(new Table(this.agMappingTable));
                sql.addSelectColumn(Column.getColumn(this.agMappingTable, "*"));
                sql.addJoin(new Join(this.agMappingTable, "AccountGroupsDefinition", new String[]{this.agMappingAGIdColumn}, new String[]{"GROUPID"}, 1));
                sql.addSelectColumn(Column.getColumn("AccountGroupsDefinition", "GROUPID"));
                sql.addSelectColumn(Column.getColumn("AccountGroupsDefinition", "GROUPNAME"));
                sql.addSortColumn(new SortColumn(Column.getColumn("AccountGroupsDefinition", "GROUPNAME"), true));
                sql.setCriteria(new Criteria(new Column(this.agMappingTable, this.agMappingIdColumn), entityId, 0));
                DataObject dob = DataAccessUtil.getInstance().get(sql);
                LOGGER.log(Level.FINE, "Account group DO for template {0} is {1}", new Object[]{entityId, dob});
                // Maps GROUPID to GROUPNAME. A repeated GROUPID would make Collectors.toMap throw
                // into the catch below.
                templateAgs = (Map<Long, String>) dob.getRowsAsStream("AccountGroupsDefinition").collect(Collectors.toMap(r -> r.getLong("GROUPID"), r -> r.getString("GROUPNAME")));
                List tables = this.getTableList();
                CacheUtil.addToLRUCache(agCacheKey, entityId, templateAgs, tables);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while try to get account groups for entity {0} id {1}", new Object[]{entityName, entityId});
        }
        // Returns null when a failure happens before the map is built, so callers must allow for
        // null.
        return templateAgs;
    }

    @Override
    public JSONObject getTemplateAccountJSON(Long entityId, Long defaultAccountId) {
        JSONObject tempAccJSON = super.getTemplateAccountJSON(entityId, defaultAccountId);

        try {
            // If the group map is null, the isEmpty call below throws and the catch logs it. The
            // JSON then comes back with only the superclass fields.
            Map<Long, String> teamplateAGs = getAccountGroupsForEntity(entityId);
            Map<Long, String> availableAGs = MSPAccountGroupUtil.getInstance().getAllAccountGroups(!teamplateAGs.isEmpty());
            if (!teamplateAGs.isEmpty()) {
                // Removes the template's own groups from the available set, so each group appears
                // in one array only. For example, available {1,2,3} with assigned {2} leaves
                // {1,3}.
                availableAGs.keySet().removeAll(teamplateAGs.keySet());
            }
            JSONArray templateAccountGroups = new JSONArray();
            for (Map.Entry<Long, String> agEntry : teamplateAGs.entrySet()) {
                JSONObject accountGroup = new JSONObject();
                // Ids are written as strings in both arrays.
                accountGroup.put("id", agEntry.getKey().toString());
                accountGroup.put("name", agEntry.getValue());
                templateAccountGroups.put(accountGroup);
            }
            JSONArray availableAccountGroups = new JSONArray();
            for (Map.Entry<Long, String> agEntry : availableAGs.entrySet()) {
                JSONObject accountGroup = new JSONObject();
                accountGroup.put("id", agEntry.getKey().toString());
                accountGroup.put("name", agEntry.getValue());
                availableAccountGroups.put(accountGroup);
            }
            tempAccJSON.put("associated_account_groups", templateAccountGroups);
            tempAccJSON.put("available_account_groups", availableAccountGroups);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting accounts JSON for template {0}", entityId);
        }

        return tempAccJSON;
    }

    public Criteria getAGCriteria(Object[] accountIds) {
        // The public form fixes the outer comparator at 8, the same value the subquery uses
        // against ACCOUNTID.
        return getAGCriteria(accountIds, 8);
    }

    private Criteria getAGCriteria(Object[] accountIds, int comparator) {
        // Skip-list entities get null, which callers pass straight to mergeCriteria.
        if (isSkipAGCriteria()) {
            return null;
        }
        // The subquery selects mapped entity ids whose group rows join
        // AccountGroupsAccountMapping, filtered on the given account ids. The outer criterion
        // compares templateTableIdColumn with that derived column, using the caller's comparator.
        SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable(this.agMappingTable));
        subQuery.addSelectColumn(Column.getColumn(this.agMappingTable, this.agMappingIdColumn));
        subQuery.addJoin(new Join(this.agMappingTable, "AccountGroupsAccountMapping", new String[]{this.agMappingAGIdColumn}, new String[]{"GROUPID"}, 1));
        subQuery.setCriteria(new Criteria(Column.getColumn("AccountGroupsAccountMapping", "ACCOUNTID"), accountIds, 8));
        DerivedColumn derivedCol = new DerivedColumn(this.agMappingIdColumn, subQuery);
        Criteria agCrit = new Criteria(Column.getColumn(this.templateTable, this.templateTableIdColumn), derivedCol, comparator);
        return agCrit;
    }

    public Criteria getSerchCriteriaForAccField(Criteria crit, Field field, Object val, int comparator) {
        // Only the associated-accounts field gets group handling. Other fields and null values
        // return crit unchanged.
        if (this.associatedAccountsFieldName.equals(field.getName()) && val != null) {
            // A single value is wrapped so the subquery always receives an array.
            Object[] values = val instanceof Object[] ? (Object[]) val : new Object[]{val};
            if (values != null) {
                // Comparators 1 and 9 become 9, and every other value becomes 8. For example, 0
                // turns into 8 and 1 turns into 9.
                if (1 != comparator && 9 != comparator) {
                    comparator = 8;
                } else {
                    comparator = 9;
                }
                crit = APIFrameworkUtil.mergeCriteria(crit, getAGCriteria(values, comparator), Boolean.FALSE);
            }
        }
        return crit;
    }

    public void commonAccountGroupUpdateHandling(Long accountGroupId) throws Exception {
        DataAccessUtil dataAccessUtil = DataAccessUtil.getInstance();
        try {
            // Finds every mapping row that references accountGroupId, joining through the group
            // definition to its account rows.
            SelectQueryImpl accountGroupSql = new SelectQueryImpl(Table.getTable(this.agMappingTable));
            accountGroupSql.addJoin(new Join(this.agMappingTable, "AccountGroupsDefinition", new String[]{this.agMappingAGIdColumn}, new String[]{"GROUPID"}, 1));
            accountGroupSql.addJoin(new Join("AccountGroupsDefinition", "AccountGroupsAccountMapping", new String[]{"GROUPID"}, new String[]{"GROUPID"}, 1));
            accountGroupSql.setCriteria(new Criteria(Column.getColumn(this.agMappingTable, this.agMappingAGIdColumn), accountGroupId, 0));
            accountGroupSql.addSelectColumn(Column.getColumn(this.agMappingTable, "*"));
            accountGroupSql.addSelectColumn(Column.getColumn("AccountGroupsDefinition", "GROUPID"));
            accountGroupSql.addSelectColumn(Column.getColumn("AccountGroupsAccountMapping", "*"));
            DataObject accountGroupDobj = dataAccessUtil.get(accountGroupSql);
            if (!accountGroupDobj.isEmpty()) {
                // Each mapping row yields one entity id, and each id gets a full get-then-update
                // API round trip.
                Iterator<Long> entityIdsIter = accountGroupDobj.get(this.agMappingTable, this.agMappingIdColumn);
                while (entityIdsIter.hasNext()) {
                    // Request templates are refreshed through MSPTemplateAccountGroupUtil. Every
                    // other entity goes through the private invokeUpdateAPI below.
                    if ("request_template".equals(entityName)) {
                        MSPTemplateAccountGroupUtil.getInstance(entityName).invokeUpdateAPI(entityName, entityIdsIter.next());
                    } else {
                        invokeUpdateAPI(entityIdsIter.next());
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception happens while handling account group mapping during account group modification: {0}", new String[]{e.getMessage()});
            // The error is logged and rethrown, so entity ids after a failing one are not updated.
            throw e;
        }
    }

    @Override
    protected List<String> getTableList() {
        // Adds the group-to-account table and this entity's group mapping table to the superclass
        // list. Every cache entry written in this class carries this list.
        List tables = super.getTableList();
        tables.add("AccountGroupsAccountMapping");
        tables.add(this.agMappingTable);
        return tables;
    }

    private void invokeUpdateAPI(Long entityId) throws Exception {
        try {
            Entity entity = Entity.getByName(entityName);
            // Reads the entity through the internal get API. modifyEntityBean then adjusts the
            // bean before the update call with the same id.
            EntityBeanObject entityBean = (EntityBeanObject) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(entity, entityId).buildAndInvoke().getOutputData();
            entityBean = modifyEntityBean(entityBean);
            JSONObject updateAPIResponce = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForUpdateAPI(entity, entityId, entityBean).buildAndInvoke().getResultJSON();
            // A status code other than 2000 in response_status is only logged, not thrown. Only
            // JSONException is caught here, and other exceptions reach the caller.
            if (updateAPIResponce.getJSONObject("response_status").getInt("status_code") != 2000) {
                LOGGER.log(Level.SEVERE, "Account group {0} mapping during account group modification is failed : {1}", new String[]{entityName, updateAPIResponce.toString()});
            }
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "Exception happens while handling account group mapping during account group modification: {0}", new String[]{e.getMessage()});
        }
    }

    protected EntityBeanObject modifyEntityBean(EntityBeanObject entityBean) {
        // Overridable hook. Here it only removes associated_accounts before the bean goes to the
        // update API.
        entityBean.remove("associated_accounts");
        return entityBean;
    }

    public void loadAccIdsOfAccGroupsInInputData(APIRequest request) throws Exception {
        // Continues only for entities in the skip list. For all others the input is left
        // untouched.
        if (!isSkipAGCriteria()) {
            return;
        }
        MSPAccountGroupUtil mspAGUtil = MSPAccountGroupUtil.getInstance();
        JSONObject inputJson = request.inputData.getInputJSON();
        // Inverts the group map to name → id so groups given by name can be resolved. Two groups
        // with the same name would make toMap throw.
        Map<String, Long> accountGroups = mspAGUtil.getAllAccountGroups(Boolean.TRUE).entrySet().stream()
                .collect(Collectors.toMap(entry -> entry.getValue(), entry -> entry.getKey()));
        if (inputJson != null && inputJson.has(request.entity.getName())) {
            JSONObject entityData = inputJson.getJSONObject(request.entity.getName());
            if (entityData.has(agFieldName)) {
                JSONArray accGroups = entityData.optJSONArray(agFieldName);
                if (accGroups != null && !accGroups.isEmpty()) {
                    Long[] accountGroupsIds = new Long[accGroups.length()];
                    // An element may be an object with id, an object with only name, or a Long.
                    // Any other element, or an unknown name, leaves a null slot in the array.
                    for (int i = 0; i < accGroups.length(); i++) {
                        Object jsonObj = accGroups.get(i);
                        if (jsonObj instanceof JSONObject) {
                            JSONObject json_obj = (JSONObject) jsonObj;
                            if (json_obj.has("id")) {
                                accountGroupsIds[i] = json_obj.getLong("id");
                            } else {
                                accountGroupsIds[i] = accountGroups.get(json_obj.getString("name"));
                            }
                        } else if (jsonObj instanceof Long) {
                            accountGroupsIds[i] = (Long) jsonObj;
                        }
                    }
                    // A group covering all accounts becomes the all-accounts flag. Otherwise the
                    // groups expand to their account ids, which are written as {id} objects under
                    // associatedAccountsFieldName.
                    if (mspAGUtil.isContainsAllAccAgs(accountGroupsIds)) {
                        entityData.put(allAccountsFieldName, Boolean.TRUE);
                    } else {
                        List<JSONObject> accounts = new ArrayList<JSONObject>();
                        Long[] accountIds = mspAGUtil.getAccountIdsOfAccountGroups(accountGroupsIds);
                        for (Long accId : accountIds) {
                            JSONObject account = new JSONObject();
                            account.put("id", accId);
                            accounts.add(account);
                        }
                        entityData.put(associatedAccountsFieldName, accounts);
                    }
                    // The input is rebuilt from entityData, the inner entity object, with the
                    // request's entity and id.
                    request.inputData = new InputData(entityData, request.entity, request.entityId);
                }
            } else if (entityData.has(allAccountsFieldName) && entityData.getBoolean(allAccountsFieldName)) {
                entityData.put(agFieldName, new JSONArray());
                request.inputData = new InputData(entityData, request.entity, request.entityId);
            }
        }
    }

    @Override
    protected void modifySubQueryForAGConfiguredEntities(SelectQueryImpl subQuery) {
        // Precondition: the subquery must already have criteria, because the getCriteria result is
        // combined with and() directly.
        subQuery.addJoin(new Join(this.templateTable, this.agMappingTable, new String[]{this.templateTableIdColumn}, new String[]{this.agMappingIdColumn}, 1));
        subQuery.addJoin(new Join(this.agMappingTable, "AccountGroupsDefinition", new String[]{this.agMappingAGIdColumn}, new String[]{"GROUPID"}, 1));
        subQuery.addJoin(new Join("AccountGroupsDefinition", "AccountGroupsAccountMapping", new String[]{"GROUPID"}, new String[]{"GROUPID"}, 1));
        Criteria scopeCri = subQuery.getCriteria();
        scopeCri = scopeCri.and(new Criteria(Column.getColumn(this.agMappingTable, this.agMappingAGIdColumn), (Object) null, 0));
        Criteria agCriteria = new Criteria(Column.getColumn("AccountGroupsDefinition", "ALL_ACCOUNTS"), Boolean.valueOf(false), 0);
        agCriteria = agCriteria.and(new Criteria(Column.getColumn("AccountGroupsAccountMapping", "ACCOUNTID"), (Object) null, 0));
        // The final criteria match rows that meet the existing criteria and have no mapped group,
        // or rows whose group has ALL_ACCOUNTS false and no account rows.
        scopeCri = scopeCri.or(agCriteria);
        subQuery.setCriteria(scopeCri);
    }

    public Boolean isSkipAGCriteria() {
        // Checks membership of this entity's name in entitiesNeedsToSkipAGCriteria. Several
        // methods consult this before adding group queries or criteria.
        return entitiesNeedsToSkipAGCriteria.contains(entityName);
    }
}
