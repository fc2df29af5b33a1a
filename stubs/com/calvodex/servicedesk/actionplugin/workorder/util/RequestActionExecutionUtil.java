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
    public JSONObject getAutoActionEditObj(HttpServletRequest request) throws Exception {
        return new JSONObject();
    }

    public DataObject getActionTriggerDO(String module, Long siteId) throws Exception {
        return DataAccess.get(constructAndFetchRuleSelectQry(module, null));
    }

    protected Criteria getModuleCriteria() {
        return null;
    }

    public SelectQueryImpl constructAndFetchRuleSelectQry(String module, Long accountId) {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RuleDefinition"));
        sq.addSelectColumn(Column.getColumn("RuleDefinition", "*"));
        return sq;
    }

    public List getTableNamesForRuleDefDO() {
        return new ArrayList();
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
