/*
 * Answers help-desk questions in a multi-help-desk setup: membership from PortalTechnicians and
 * PortalUsers, a user's default desk, a desk's accounts, and the desk filter for queries.
 * updateHelpdeskCriteria adds the HELPDESKID condition to query-API SelectQuery objects, and
 * checkForOtherPortalFields adds it to parsed SQL statements. Both act only when mdh.setup is on
 * and MDHThreadLocal holds a desk, so that desk must be set before queries are built. Settings
 * live as GlobalConfig rows under category MDH, read by setting and written by
 * saveInstanceAliasURL.
 */
package com.calvodex.mdh;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;
import com.calvodex.sdpod.v3api.EntityOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Settings of several help desks (portals) in one installation. Whether the installation runs
 * several (a data-hosting setup) is the product setting mdh.setup; the help desks of users are in
 * PortalTechnicians and PortalUsers (USERID, HELPDESKID), those of accounts in PortalAccounts.
 */
public class MDHSettings {

    /** Tables whose rows belong to one help desk (column HELPDESKID). */
    private static final String[] MDH_TABLES = {"PortalAccounts", "PortalUsers", "PortalTechnicians"};

    /**
     * No MDHSettings is built here; callers always get the object that MSPMDHSettings.getInstance
     * supplies.
     */
    public static MDHSettings getInstance() {
        return MSPMDHSettings.getInstance();
    }

    /**
     * Reads one GlobalConfig value under category MDH and the given parameter. It returns null
     * when there is no row or the value is null.
     */
    private static String setting(String parameter) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "MDH", QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
        Object value = DBUtilities.getInstance().getResultObject("GlobalConfig", criteria, "PARAMVALUE");
        return (value == null) ? null : value.toString();
    }

    public boolean isMDHSetup() throws Exception {
        return GlobalConfigUtil.isProductSettingEnabled("mdh.setup", false);
    }

    /** The thread's help desk is an IT help desk unless the setting says otherwise. */
    public boolean isITHelpdesk() throws Exception {
        String value = setting("IS_IT_HELPDESK");
        // A missing setting means true. Otherwise Boolean.parseBoolean applies, so only "true" in
        // any case counts, e.g. "yes" → false.
        return value == null || Boolean.parseBoolean(value);
    }

    public boolean isOrganizationAdmin() throws Exception {
        // Organization admin means the current user holds the SDAdmin role.
        return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", ServiceDeskUtil.getInstance().getUserId());
    }

    public List<String> getMDHTables() {
        // A new list is built on each call, so callers may change it without touching MDH_TABLES.
        List<String> tables = new ArrayList<String>();
        for (String table : MDH_TABLES) {
            tables.add(table);
        }
        return tables;
    }

    /** Help desk id -> name (its id) of the help desks the user belongs to. */
    public Map<Long, String> getAvailablePortals(Long userId) throws Exception {
        // A LinkedHashMap keeps the order technician desks first, then requester desks. A desk
        // found in both stays at its first position, and each value is just the id as text.
        Map<Long, String> portals = new LinkedHashMap<Long, String>();
        for (String table : new String[]{"PortalTechnicians", "PortalUsers"}) {
            DataObject dobj = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "USERID"), userId, QueryConstants.EQUAL));
            if (dobj.containsTable(table)) {
                Iterator it = dobj.getRows(table);
                while (it.hasNext()) {
                    Object helpdesk = ((Row) it.next()).get("HELPDESKID");
                    if (helpdesk != null) {
                        portals.put(Long.valueOf(helpdesk.toString()), helpdesk.toString());
                    }
                }
            }
        }
        return portals;
    }

    public List<Long> getAccessiblePortals() throws Exception {
        // Only the ids are kept, for the current user.
        return new ArrayList<Long>(getAvailablePortals(ServiceDeskUtil.getInstance().getUserId()).keySet());
    }

    /**
     * The user's first help desk; the thread's one when the user belongs to none; without several help desks (no
     * MDH setup), the installation's one (GlobalConfig MDH/DEFAULT_HELPDESK) when the thread has none.
     */
    public Long getUserDefaultHelpdesk(Long userId, HttpServletRequest request) throws Exception {
        Iterator<Long> portals = getAvailablePortals(userId).keySet().iterator();
        // The first entry is a technician desk when the user has one. With no memberships the
        // thread's desk is used, which may be null.
        Long helpdesk = portals.hasNext() ? portals.next() : MDHThreadLocal.getHelpdesk();
        // With MDH setup the result is returned even when null. Otherwise, with no membership and
        // no thread desk, DEFAULT_HELPDESK "3" gives 3L.
        if (helpdesk != null || isMDHSetup()) {
            return helpdesk;
        }
        String installation = setting("DEFAULT_HELPDESK");
        // A non-numeric setting throws NumberFormatException.
        return (installation == null) ? null : Long.valueOf(installation);
    }

    /** The help desk's id and accounts, or null when nothing belongs to it. */
    public JSONObject getAllHelpdeskDetails(Long helpdeskId) throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().get("PortalAccounts", new Criteria(Column.getColumn("PortalAccounts", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
        if (!dobj.containsTable("PortalAccounts")) {
            return null;
        }
        // append collects ACCOUNTID values into a JSON array under "accounts", so a single row
        // still gives an array of one.
        JSONObject json = new JSONObject().put("id", helpdeskId);
        Iterator it = dobj.getRows("PortalAccounts");
        while (it.hasNext()) {
            json.append("accounts", ((Row) it.next()).get("ACCOUNTID"));
        }
        return json;
    }

    /** Runs an update meant for every help desk. */
    public void updateAllHelpdeskData(UpdateQuery updateQuery) throws Exception {
        // The update runs exactly as given, with no help desk condition added.
        DataAccessUtil.getInstance().update(updateQuery);
    }

    /** With several help desks, limits the query's help desk tables to the thread's help desk. */
    public void updateHelpdeskCriteria(SelectQuery query) throws Exception {
        Long helpdesk = MDHThreadLocal.getHelpdesk();
        // Without MDH setup or a desk on the thread, the query is left unchanged.
        if (!isMDHSetup() || helpdesk == null) {
            return;
        }
        for (String table : MDH_TABLES) {
            // Only tables already in the query get a condition, each its own. A query on
            // PortalUsers and PortalAccounts gets two HELPDESKID = desk terms.
            if (query.getTableList().contains(Table.getTable(table))) {
                Criteria criteria = new Criteria(Column.getColumn(table, "HELPDESKID"), helpdesk, QueryConstants.EQUAL);
                // Any existing criteria are kept and joined with AND.
                query.setCriteria(query.getCriteria() == null ? criteria : query.getCriteria().and(criteria));
            }
        }
    }

    public void loadReferredMDHTables() throws Exception {
        getMDHTables();
    }

    /** Lower-cased slave table -> lower-cased column of its foreign key to the master table. */
    public Map getRelationshipColumns(String masterTable, String slaveTable, boolean all) throws Exception {
        // Keyed by the slave table, so the map holds at most one entry. With several foreign keys
        // the last one processed wins, and only the first column of each key is taken.
        Map columns = new HashMap();
        List<ForeignKeyDefinition> fks = MetaDataUtil.getForeignKeys(masterTable, slaveTable);
        if (fks != null) {
            for (ForeignKeyDefinition fk : fks) {
                if (!fk.getFkColumns().isEmpty()) {
                    columns.put(slaveTable.toLowerCase(), fk.getFkColumns().get(0).toLowerCase());
                }
            }
        }
        return columns;
    }

    /** "alias.column operator value" (no alias when it is null). */
    protected WhereItem constructWhereItem(String alias, String column, String value, String operator) {
        // Both sides are single-element vectors: a table column on the left and the raw value on
        // the right.
        WhereItem item = new WhereItem();
        WhereColumn left = new WhereColumn();
        TableColumn tableColumn = new TableColumn();
        if (alias != null) {
            tableColumn.setTableName(alias);
        }
        tableColumn.setColumnName(column);
        Vector leftExpression = new Vector(1);
        leftExpression.add(tableColumn);
        left.setColumnExpression(leftExpression);
        item.setLeftWhereExp(left);
        item.setOperator(operator);
        WhereColumn right = new WhereColumn();
        Vector rightExpression = new Vector(1);
        // The value goes in as text with no quoting, so the caller supplies a ready literal, such
        // as a numeric desk id.
        rightExpression.add(value);
        right.setColumnExpression(rightExpression);
        item.setRightWhereExp(right);
        return item;
    }

    protected void checkForOtherPortalFields(SelectQueryStatement selectQuery) throws Exception {
        // Each help desk table is checked separately and may add its own condition.
        for (String table : MDH_TABLES) {
            checkForOtherPortalFields(selectQuery, table);
        }
    }

    /** With several help desks, a report reading the table gets the thread's help desk condition. */
    protected void checkForOtherPortalFields(SelectQueryStatement selectQuery, String table) throws Exception {
        Long helpdesk = MDHThreadLocal.getHelpdesk();
        if (!isMDHSetup() || helpdesk == null) {
            return;
        }
        // The test is a substring match on the statement text, so any occurrence of the table name
        // counts.
        if (!selectQuery.toString().contains(table)) {
            return;
        }
        WhereExpression where = selectQuery.getWhereExpression();
        if (where == null) {
            where = new WhereExpression();
            // A statement without a WHERE clause gets a new one before the condition is added.
            selectQuery.setWhereExpression(where);
        }
        // AND is added only when items already exist, so the first item has no leading operator.
        // The item is qualified by the table name, e.g. PortalUsers.HELPDESKID = 4.
        if (!where.getWhereItems().isEmpty()) {
            where.addOperator("AND");
        }
        where.addWhereItem(constructWhereItem(table, "HELPDESKID", String.valueOf(helpdesk), "="));
    }

    /** Keeps the help desk's alias URL (GlobalConfig MDH/ALIAS_URL_<helpdesk>). */
    public void saveInstanceAliasURL(EntityOperation operation, JSONObject inputJSON) throws Exception {
        if (inputJSON == null || !inputJSON.has("alias_url")) {
            return;
        }
        // One parameter per desk, e.g. desk 4 → ALIAS_URL_4.
        String parameter = "ALIAS_URL_" + MDHThreadLocal.getHelpdesk();
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "MDH", QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
        DataObject dobj = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
        // An existing row for the desk is updated in place; otherwise a new one is added, so each
        // desk keeps one alias row.
        if (dobj.containsTable("GlobalConfig")) {
            Row row = dobj.getFirstRow("GlobalConfig");
            // optString stores the value as text whatever JSON type was sent.
            row.set("PARAMVALUE", inputJSON.optString("alias_url"));
            dobj.updateRow(row);
            DataAccessUtil.getInstance().update(dobj);
        } else {
            dobj = DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("GlobalConfig");
            row.set("CATEGORY", "MDH");
            row.set("PARAMETER", parameter);
            row.set("PARAMVALUE", inputJSON.optString("alias_url"));
            dobj.addRow(row);
            DataAccessUtil.getInstance().add(dobj);
        }
    }
}
