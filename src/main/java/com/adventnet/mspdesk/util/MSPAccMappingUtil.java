/*
 * Works out, once per entity, where the account scope of a V3 entity lives, and caches the result.
 * The constructor reads the entity's tables and identifier field. It then looks for a collection
 * field that links the entity and the account entity in either direction, falls back to the fixed
 * mapping tables, and finally picks the all-accounts flag field. The static getInstance methods
 * build each instance on first request and return the same object afterwards, keyed by entity name
 * in a shared map guarded by the class lock.
 */
package com.adventnet.mspdesk.util;

import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Account scope of a V3 entity, read from the entity's metadata: its table and id, its
 * collection field of accounts (the mapping table and its account column) and its all-accounts
 * field. An entity whose metadata has no account collection uses the account mapping table the
 * code names for it (ACCOUNT_MAPPING_TABLES); one with neither is not scoped by account.
 */
public class MSPAccMappingUtil extends MSPTemplateUtil {

    private static final Logger LOGGER = Logger.getLogger(MSPAccMappingUtil.class.getName());

    /** entity name -> {mapping table, its entity id column} */
    private static final HashMap<String, String[]> ACCOUNT_MAPPING_TABLES = new HashMap<String, String[]>();

    static {
        ACCOUNT_MAPPING_TABLES.put("category", new String[]{"CategoryAccountMapping", "CATEGORYID"});
        ACCOUNT_MAPPING_TABLES.put("solution", new String[]{"SolutionAccountMapping", "SOLUTIONID"});
        ACCOUNT_MAPPING_TABLES.put("cab", new String[]{"CABAccountMapping", "CABID"});
        ACCOUNT_MAPPING_TABLES.put("form_rule", new String[]{"RuleAccountMapping", "RULEID"});
    }

    /**
     * Entity name to instance, filled lazily by getInstance; a null entity is stored under the
     * null key, which HashMap allows, so its unscoped instance is also built only once.
     */
    private static HashMap<String, MSPAccMappingUtil> accMapUtils = new HashMap<String, MSPAccMappingUtil>();

    public MSPAccMappingUtil(Entity entity) {
        // A null entity leaves every scope field unset, so callers get an instance with no mapping
        // table.
        if (entity == null) {
            LOGGER.log(Level.WARNING, "No entity: account scope not applied");
            return;
        }
        entityName = entity.getName();
        // Example: entity "solution" gives the key SOLUTION_ASSOC_ACCS_LIST.
        cacheKey = entityName.toUpperCase() + "_ASSOC_ACCS_LIST";
        List<String> tables = entity.getAllTables();
        // The first of the entity's tables is taken as its own table; the id column comes from its
        // identifier field.
        templateTable = (tables == null || tables.isEmpty()) ? null : tables.get(0);
        Field idField = EntityFields.getIdentifierField(entity);
        templateTableIdColumn = (idField != null) ? idField.getColumnName() : null;
        Entity account = Entity.getByName("account");
        // Looks first for the account entity's collection of this entity, then for this entity's
        // collection of accounts; either one names the mapping table.
        Field accField = (account == null) ? null : EntityFields.getCollectionFieldFromParentEntity(account, entity);
        if (accField == null && account != null) {
            accField = EntityFields.getCollectionFieldFromParentEntity(entity, account);
        }
        // A collection stored in the entity's own table is not a mapping table, so that case falls
        // through to the fixed table list.
        if (accField != null && accField.getTableName() != null && !accField.getTableName().equals(templateTable)) {
            mappingTable = accField.getTableName();
            accountIdColumn = accField.getColumnName();
            associatedAccountsFieldName = accField.getName();
            try {
                // Asks the metadata for the mapping-table column that refers to the entity table;
                // a failure is logged and handled by the fallback below.
                mappingTableIdColumn = SDPMetaDataUtil.getReferringColumnName(templateTable, mappingTable, entity);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Unable to get the id column of " + mappingTable, e);
            }
            if (mappingTableIdColumn == null) {
                // No foreign key declared: the mapping table names the id as the entity table does.
                mappingTableIdColumn = templateTableIdColumn;
            }
        } else if (ACCOUNT_MAPPING_TABLES.containsKey(entityName)) {
            // Fixed tables apply only when no usable collection field was found; for example "cab"
            // maps to CABAccountMapping keyed by CABID.
            mappingTable = ACCOUNT_MAPPING_TABLES.get(entityName)[0];
            mappingTableIdColumn = ACCOUNT_MAPPING_TABLES.get(entityName)[1];
            accountIdColumn = "ACCOUNTID";
        }
        // Tries the three field names in order and keeps the first that lives in the entity's own
        // table or has no table; with no entity table, any match is taken.
        for (String name : new String[]{"all_accounts", "is_all_accounts", "checkall"}) {
            Field allField = EntityFields.getFieldByName(entity, name);
            if (allField != null && (templateTable == null || templateTable.equals(allField.getTableName()) || allField.getTableName() == null)) {
                allAccountsFieldName = allField.getName();
                allAccountsColumn = allField.getColumnName();
                break;
            }
        }
    }

    /**
     * Synchronized so that two threads asking for the same entity cannot build two instances; the
     * name lookup in the String overload happens outside the lock.
     */
    public static synchronized MSPAccMappingUtil getInstance(Entity entity) {
        String key = (entity == null) ? null : entity.getName();
        MSPAccMappingUtil util = accMapUtils.get(key);
        if (util == null) {
            util = new MSPAccMappingUtil(entity);
            accMapUtils.put(key, util);
        }
        return util;
    }

    public static MSPAccMappingUtil getInstance(String entityName) {
        return getInstance(Entity.getByName(entityName));
    }
}
