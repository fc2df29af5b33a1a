/*
 * Adds account-based restrictions for SCP licenses on top of the MDH settings.
 * loadReferredMDHTables fills referredPKAccTablesLowerCase once with the lowercase names of tables
 * whose foreign keys point at AccountDefinition. updatePortalAccountsCriteriaForReports later
 * checks that list to decide whether a report's base table gets an extra condition. That condition
 * limits the table's account column to accounts in PortalAccounts for the current thread's
 * helpdesk, or to their sub-accounts. The SQL is built as swissql statement objects. Other
 * overrides join PortalAccounts into SelectQuery objects, also check AccountAdditionalFields for
 * portal fields, and reject alias URLs that clash with portal URLs.
 */
package com.calvodex.mdh;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPMDHSettings extends MDHSettings {

    /**
     * Created lazily by the synchronized getInstance, so every caller shares one list of referred
     * tables.
     */
    private static MSPMDHSettings settings = null;

    private static Logger out = Logger.getLogger(MSPMDHSettings.class.getName());

    /**
     * Holds lowercase table names plus "accountdefinition" and "emaildomainaccountmapping". Once
     * loaded, the list is never empty, and that is how loadReferredMDHTables knows to skip
     * reloading.
     */
    private List<String> referredPKAccTablesLowerCase = new ArrayList<>();

    public static synchronized MSPMDHSettings getInstance() {
        if (settings == null) {
            settings = new MSPMDHSettings();
        }
        return settings;
    }

    @Override
    public void updateHelpdeskCriteria(final SelectQuery query) throws Exception {
        final List<Table> tableList = query.getTableList();
        // The join is added only when AccountDefinition is already in the query and PortalAccounts
        // is not, so calling this twice never adds a second join.
        if (tableList.contains(Table.getTable("AccountDefinition")) && !tableList.contains(Table.getTable("PortalAccounts"))) {
            // Joins AccountDefinition.ORG_ID to PortalAccounts.ACCOUNTID with join type 2. It is
            // added before the parent's criteria run, so those criteria can use PortalAccounts.
            final Join portalAccJoin = new Join("AccountDefinition", "PortalAccounts", new String[] { "ORG_ID" }, new String[] { "ACCOUNTID" }, 2);
            query.addJoin(portalAccJoin);
        }
        super.updateHelpdeskCriteria(query);
    }

    private void loadAccountReferredTables(final String accTableName) throws Exception {
        List<String> mdhtables = this.getMDHTables();
        List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions(accTableName);
        if (referringTables != null && !referringTables.isEmpty()) {
            for (final ForeignKeyDefinition fkd : referringTables) {
                // The returned relationship map and table definition are not used in this method;
                // the filtering below depends only on the foreign key's slave table name.
                getRelationshipColumns(accTableName, fkd.getSlaveTableName(), false);
                MetaDataUtil.getTableDefinitionByName(fkd.getSlaveTableName());
                // A table is added only if its lowercase name is not listed yet and it is not one
                // of the MDH tables.
                if ((!referredPKAccTablesLowerCase.contains(fkd.getSlaveTableName().toLowerCase())) 
                    && (!mdhtables.contains(fkd.getSlaveTableName()))) {

                    referredPKAccTablesLowerCase.add(fkd.getSlaveTableName().toLowerCase());
                    // Recursion happens only for a self-referencing foreign key. In that pass the
                    // same key is skipped by the contains check, so the recursion stops after one
                    // level.
                    if (accTableName.equals(fkd.getSlaveTableName())) {
                        loadAccountReferredTables(fkd.getSlaveTableName());
                    }
                }
            }
        }
        // These two names are appended on every call, including the recursive one, so they can
        // appear more than once; the contains checks work the same either way.
        referredPKAccTablesLowerCase.add("AccountDefinition".toLowerCase()); // Even if there are no referred tables, still add.
        referredPKAccTablesLowerCase.add("EMailDomainAccountMapping".toLowerCase());
    }

    @Override
    public void loadReferredMDHTables() throws Exception {
        super.loadReferredMDHTables();
        // Non-SCP licenses never load the account tables, so for them the report criteria below
        // return early for every table except SDOrganization.
        if(MDHLicense.isSCPLicense()) {
        	if(referredPKAccTablesLowerCase.isEmpty()) {
        		loadAccountReferredTables("AccountDefinition");
        	}
        }
    }

    protected void updateHelpdeskCriteriaForReportForMSP(final String baseTableName, final String baseAliasName, final WhereExpression whereExpression, final Vector tableList,
            final FromTable baseFromTable) throws Exception {
        if (MDHLicense.isSCPLicense()) {
            updatePortalAccountsCriteriaForReports(baseTableName, baseAliasName, whereExpression);
        }
    }

    private void updatePortalAccountsCriteriaForReports(final String baseTableName, final String baseAliasName, final WhereExpression whereExpression) throws Exception {

        // Exits early when MDH is not set up, when the base table is not listed as account-related
        // and is not SDOrganization, or when no relationship column is found. In each of these
        // cases whereExpression is left as it was.
        if (isMDHSetup() == false) {
            return;
        }

        if ((!referredPKAccTablesLowerCase.contains(baseTableName.toLowerCase())) && ("SDOrganization".equalsIgnoreCase(baseTableName) ==false)) {
            return;
        }

        // A map from table name to the column that links it to AccountDefinition. The two tables
        // handled below get their columns set explicitly.
        final Map relationshipColumns = getRelationshipColumns("AccountDefinition", baseTableName, false);

        if("AccountDefinition".equalsIgnoreCase(baseTableName)) { // No I18N
            relationshipColumns.put("AccountDefinition".toLowerCase(),"ORG_ID".toLowerCase()); // No I18N
        } else if("EMailDomainAccountMapping".equalsIgnoreCase(baseTableName)) { // No I18N
            relationshipColumns.put("EMailDomainAccountMapping".toLowerCase(),"ACCOUNTID".toLowerCase()); // No I18N
        }

        if (relationshipColumns.isEmpty()) {
            return;
        }
        // May switch the base table's entry to "accountid" before the column is read below.
        handleForTablesWithMultipleFKsWithAccountDefinition(relationshipColumns, baseTableName);
        boolean containsExpressions = !whereExpression.getWhereItems().isEmpty();
        // When the expression already has items, the account condition is joined with AND and
        // wrapped in braces. Example: "a = 1" becomes "a = 1 AND (alias.col IN (portal accounts)
        // OR alias.col IN (sub-accounts))".
        if (containsExpressions) {
            whereExpression.addOperator("AND");
        }
        final String criteriaColumn = (String) relationshipColumns.get(baseTableName);
        final WhereExpression accWhereExpression = this.getAccountWhereExpression(criteriaColumn, baseAliasName);
        if (containsExpressions) {
            accWhereExpression.addOpenBrace("(");
            accWhereExpression.addCloseBrace(")");
        }
        whereExpression.addWhereExpression(accWhereExpression);
    }

    private void handleForTablesWithMultipleFKsWithAccountDefinition(Map relationshipColumns, final String baseTableName) throws Exception {
        // When the base table has more than one foreign key to AccountDefinition, the column is
        // fixed to "accountid" so that one of them is picked every time.
        String accColumnName = "accountid";
        List<ForeignKeyDefinition> fkdList = MetaDataUtil.getForeignKeys("AccountDefinition", baseTableName);
        if (fkdList.size() > 1) {
            relationshipColumns.put(baseTableName.toLowerCase(),accColumnName);
        }
    }

    /**
     * Builds "alias.column IN (portal accounts) OR alias.column IN (sub-accounts)". Each call to
     * getPortalAccountsCriteria builds a new statement, so the two items do not share subquery
     * objects.
     */
    private WhereExpression getAccountWhereExpression(final String criteriaColumn, final String baseAliasName) throws Exception {
        final WhereExpression accWhereExpression = new WhereExpression();
        accWhereExpression.addOperator("OR");
        final WhereItem portalWhereItem = getAccountWhereItem(criteriaColumn, baseAliasName, this.getPortalAccountsCriteria());
        accWhereExpression.addWhereItem(portalWhereItem);
        final WhereItem subAccWhereItem = getAccountWhereItem(criteriaColumn, baseAliasName, this.getSubAccountsCriteria());
        accWhereExpression.addWhereItem(subAccWhereItem);
        return accWhereExpression;
    }

    /**
     * Builds "baseAliasName.criteriaColumn IN (queryStatement)", putting the given statement in as
     * the subquery on the right.
     */
    private WhereItem getAccountWhereItem(final String criteriaColumn, final String baseAliasName, final SelectQueryStatement queryStatement)
            throws Exception {
        final WhereItem portalWhereItem = new WhereItem();
        final WhereColumn leftWhereColumn = new WhereColumn();
        final TableColumn leftTableColumn = new TableColumn();
        leftTableColumn.setTableName(baseAliasName); //No I18N
        leftTableColumn.setColumnName(criteriaColumn); //No I18N
        final Vector leftColumnExpression = new Vector(1);
        leftColumnExpression.add(leftTableColumn);
        leftWhereColumn.setColumnExpression(leftColumnExpression);
        portalWhereItem.setLeftWhereExp(leftWhereColumn);
        portalWhereItem.setOperator("IN");
        portalWhereItem.setRightWhereSubQuery(queryStatement); //No I18N
        return portalWhereItem;
    }

    /**
     * Builds "SELECT SUBACCOUNTID FROM SubAccountToAccMapping" with a WHERE clause that keeps only
     * rows whose ACCOUNTID is one of the current helpdesk's portal accounts.
     */
    private SelectQueryStatement getSubAccountsCriteria() throws Exception {
        final SelectQueryStatement subAccStatement = new SelectQueryStatement();
        final TableColumn tableColumn = new TableColumn();
        tableColumn.setColumnName("SUBACCOUNTID"); //No I18N
        final Vector columnExpression = new Vector(1);
        columnExpression.add(tableColumn);
        final SelectColumn subAccSelectColumn = new SelectColumn();
        subAccSelectColumn.setColumnExpression(columnExpression);
        final Vector selectItemList = new Vector(1);
        selectItemList.add(subAccSelectColumn);
        final SelectStatement selectStatement = new SelectStatement();
        selectStatement.setSelectClause("SELECT"); //No I18N
        selectStatement.setSelectItemList(selectItemList);
        subAccStatement.setSelectStatement(selectStatement);
        final FromTable fromTable = new FromTable();
        fromTable.setTableName("SubAccountToAccMapping"); //No I18N
        final Vector tableListVector = new Vector(1);
        tableListVector.add(fromTable);
        final FromClause fromClause = new FromClause();
        fromClause.setFromClause("FROM"); //No I18N
        fromClause.setFromItemList(tableListVector);
        subAccStatement.setFromClause(fromClause);
        subAccStatement.setWhereExpression(this.getSubAccountsWhereExpression());
        return subAccStatement;
    }

    private WhereExpression getSubAccountsWhereExpression() throws Exception {
        // The IN subquery is the portal-accounts statement, so only sub-accounts of this
        // helpdesk's accounts are selected.
        final WhereItem subAccWhereItem = getAccountWhereItem("ACCOUNTID", "SubAccountToAccMapping", this.getPortalAccountsCriteria());
        final WhereExpression subAccWhereExpression = new WhereExpression();
        subAccWhereExpression.addWhereItem(subAccWhereItem);
        return subAccWhereExpression;
    }

    /**
     * Builds "SELECT ACCOUNTID FROM PortalAccounts WHERE HELPDESKID = h", where h is read from
     * MDHThreadLocal while the statement is being built. The criteria therefore follow whichever
     * helpdesk is set on the calling thread at that moment.
     */
    private SelectQueryStatement getPortalAccountsCriteria() throws Exception {
        final SelectQueryStatement portalStatement = new SelectQueryStatement();
        final TableColumn tableColumn = new TableColumn();
        tableColumn.setColumnName("ACCOUNTID"); //No I18N
        final Vector columnExpression = new Vector(1);
        columnExpression.add(tableColumn);
        final SelectColumn portalSelectColumn = new SelectColumn();
        portalSelectColumn.setColumnExpression(columnExpression);
        final Vector selectItemList = new Vector(1);
        selectItemList.add(portalSelectColumn);
        final SelectStatement selectStatement = new SelectStatement();
        selectStatement.setSelectClause("SELECT"); //No I18N
        selectStatement.setSelectItemList(selectItemList);
        portalStatement.setSelectStatement(selectStatement);
        final FromTable fromTable = new FromTable();
        fromTable.setTableName("PortalAccounts"); //No I18N
        final Vector tableListVector = new Vector(1);
        tableListVector.add(fromTable);
        final FromClause fromClause = new FromClause();
        fromClause.setFromClause("FROM"); //No I18N
        fromClause.setFromItemList(tableListVector);
        portalStatement.setFromClause(fromClause);
        final WhereExpression portalWhereExpression = new WhereExpression();
        portalWhereExpression.addWhereItem(constructWhereItem(null, "HELPDESKID", String.valueOf(MDHThreadLocal.getHelpdesk()), "="));
        portalStatement.setWhereExpression(portalWhereExpression);
        return portalStatement;
    }

    @Override
    protected void checkForOtherPortalFields(final SelectQueryStatement selectQuery) throws Exception {
        // The base portal-field check always runs; SCP licenses also get the same check applied to
        // AccountAdditionalFields.
        super.checkForOtherPortalFields(selectQuery);
        if (MDHLicense.isSCPLicense()) {
            super.checkForOtherPortalFields(selectQuery,  "AccountAdditionalFields");
        }
    }
    
    @Override
    public void saveInstanceAliasURL(EntityOperation operation, JSONObject inputJSON) throws Exception{
    	// The parent save runs first; the URL check after it throws SDPAPIException with code
    	// 11090 for field "alias_url" when validateCxportalAndPortalUrls returns true.
    	super.saveInstanceAliasURL(operation,inputJSON);
    	 if(ServiceDeskUtil.isSCPLicense() && MSPDeskUtil.getInstance().validateCxportalAndPortalUrls(inputJSON)) {
         	// alias_url should not be same as the urls of the portals.
         	throw new SDPAPIException("scp.portal.url.not.unique",inputJSON.optString("alias_url"),11090,"alias_url");
         }        
    }
}
