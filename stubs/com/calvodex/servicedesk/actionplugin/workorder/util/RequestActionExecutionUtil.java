// Stand-in for the service-desk platform's RequestActionExecutionUtil.
package com.calvodex.servicedesk.actionplugin.workorder.util;

import java.util.ArrayList;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class RequestActionExecutionUtil {
    public JSONObject getAutoActionEditObj(HttpServletRequest request) throws Exception {
        return new JSONObject();
    }

    public DataObject getActionTriggerDO(String module, Long siteId) throws Exception {
        return null;
    }

    protected Criteria getModuleCriteria() {
        return null;
    }

    public SelectQueryImpl constructAndFetchRuleSelectQry(String module, Long accountId) {
        return null;
    }

    public List getTableNamesForRuleDefDO() {
        return new ArrayList();
    }

    public JSONObject getAllMenuDetails() throws Exception {
        return new JSONObject();
    }

    public SelectQueryImpl getMenuItemsSelectQuery() throws Exception {
        return null;
    }

    public boolean isMenuOfService(JSONObject menuDetails, Long serviceId, Long accountId) {
        return false;
    }
}
