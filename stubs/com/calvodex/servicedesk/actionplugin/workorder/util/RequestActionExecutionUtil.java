// Stand-in for the service-desk platform's RequestActionExecutionUtil: request custom actions and menus (tables
// RuleDefinition, MenuAction).
package com.calvodex.servicedesk.actionplugin.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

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

    public JSONObject getAutoActionEditObj(HttpServletRequest request) throws Exception {
        return new JSONObject();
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

    public JSONObject getAllMenuDetails() throws Exception {
        return new JSONObject();
    }

    public SelectQueryImpl getMenuItemsSelectQuery() throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("MenuAction"));
        sq.addSelectColumn(Column.getColumn("MenuAction", "*"));
        return sq;
    }

    public boolean isMenuOfService(JSONObject menuDetails, Long serviceId, Long accountId) {
        return false;
    }
}
