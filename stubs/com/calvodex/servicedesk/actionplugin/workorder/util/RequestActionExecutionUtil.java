// Stand-in for the service-desk platform's RequestActionExecutionUtil: request custom actions and menus (tables
// RuleDefinition, MenuAction), and the roles a menu may be allowed to (AaaRole).
package com.calvodex.servicedesk.actionplugin.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class RequestActionExecutionUtil {
    private static RequestActionExecutionUtil instance;

    /** The utility class registered as REQUEST_ACTION_EXECUTION_UTIL (util-classes.properties), else this one. */
    public static synchronized RequestActionExecutionUtil getInstance() {
        if (instance == null) {
            Object util = com.adventnet.servicedesk.utils.ServiceDeskUtil.getUtilClassInstance("REQUEST_ACTION_EXECUTION_UTIL", null);
            instance = util instanceof RequestActionExecutionUtil ? (RequestActionExecutionUtil) util : new RequestActionExecutionUtil();
        }
        return instance;
    }

    /** The custom trigger of the "action_id" parameter (a RuleDefinition row) as its edit form shows it: id, name, events and actions. */
    public JSONObject getAutoActionEditObj(HttpServletRequest request) throws Exception {
        JSONObject trigger = new JSONObject();
        for (Object[] r : SDQueryUtil.rows("SELECT RULEID, RULENAME, EVENTS, ACTIONS FROM RuleDefinition WHERE RULEID = ?", Long.valueOf(request.getParameter("action_id")))) {
            trigger.put("id", String.valueOf(r[0])).put("name", r[1]).put("events", r[2] == null ? null : new JSONArray(r[2].toString()))
                    .put("actions", r[3] == null ? null : new JSONArray(r[3].toString()));
        }
        return trigger;
    }

    public DataObject getActionTriggerDO(String module, Long siteId) throws Exception {
        return DataAccess.get(constructAndFetchRuleSelectQry(module, null));
    }

    protected Criteria getModuleCriteria() {
        return null;
    }

    /** The rules that carry actions (RuleDefinition.ACTIONS). */
    public SelectQueryImpl constructAndFetchRuleSelectQry(String module, Long accountId) {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RuleDefinition"));
        sq.addSelectColumn(Column.getColumn("RuleDefinition", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("RuleDefinition", "ACTIONS"), null, com.adventnet.ds.query.QueryConstants.NOT_EQUAL));
        return sq;
    }

    /** The tables the rules are read from. */
    public List getTableNamesForRuleDefDO() {
        List tables = new ArrayList();
        tables.add("RuleDefinition");
        return tables;
    }

    /** Every request menu ({"menus": [{"id", "name"}...]} read by getMenuItemsSelectQuery) and the roles a menu may be allowed to ({"roles"}). */
    public JSONObject getAllMenuDetails() throws Exception {
        SelectQueryImpl sq = getMenuItemsSelectQuery();
        sq.setCriteria(getModuleCriteria());
        DataObject menuListDO = DataAccess.get(sq);
        JSONArray menus = new JSONArray();
        Iterator<Row> rows = menuListDO.getRows("MenuAction");
        while (rows.hasNext()) {
            Row menuRow = rows.next();
            menus.put(addAccountDetailsToMenu(menuListDO, menuRow, new JSONObject().put("id", menuRow.get("MENUID")).put("name", menuRow.get("MENUNAME"))));
        }
        Map roles = new LinkedHashMap();
        for (Object[] role : SDQueryUtil.rows("SELECT ROLE_ID, NAME FROM AaaRole ORDER BY ROLE_ID")) {
            roles.put(role[0], role[1]);
        }
        return new JSONObject().put("menus", menus).put("roles", getRolesJSONArray(roles));
    }

    /** A menu's details as read. */
    public JSONObject addAccountDetailsToMenu(DataObject menuListDO, Row menuRow, JSONObject menuJSON) throws Exception {
        return menuJSON;
    }

    /** Each role (id to name) as {"id", "text"}. */
    public JSONArray getRolesJSONArray(Map rolesTable) throws Exception {
        JSONArray rolesArray = new JSONArray();
        for (Object role : rolesTable.entrySet()) {
            rolesArray.put(new JSONObject().put("id", ((Map.Entry) role).getKey()).put("text", ((Map.Entry) role).getValue()));
        }
        return rolesArray;
    }

    /** The menus, of all menus, that a request of the service and account offers. */
    public JSONArray getMenusOfRequest(JSONArray menus, Long serviceId, Long accountId) throws Exception {
        JSONArray offered = new JSONArray();
        for (int i = 0; i < menus.length(); i++) {
            if (isMenuOfService(menus.getJSONObject(i), serviceId, accountId)) {
                offered.put(menus.getJSONObject(i));
            }
        }
        return offered;
    }

    public SelectQueryImpl getMenuItemsSelectQuery() throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("MenuAction"));
        sq.addSelectColumn(Column.getColumn("MenuAction", "*"));
        return sq;
    }

    /** Menus are not kept per service here: every menu is of the request's service. */
    public boolean isMenuOfService(JSONObject menuDetails, Long serviceId, Long accountId) {
        return true;
    }
}
