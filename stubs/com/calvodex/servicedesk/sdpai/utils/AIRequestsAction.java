// Stand-in for the service-desk platform's AI features over requests (/AIRequests.do?action=NAME, e.g. summary or
// categoryprediction): the requests (or categories) the feature would read, from the query of the AI utility the platform hands out
// (AIWORKORDER_UTIL). No AI service is reached: the requests are only listed.
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class AIRequestsAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        AIWorkOrderUtil util = (AIWorkOrderUtil) ServiceDeskUtil.getUtilClassInstance("AIWORKORDER_UTIL", null);
        if (util == null) {
            util = new AIWorkOrderUtil();
        }
        AIModule module = new AIModule();
        module.put("action", request.getParameter("action"));
        SelectQueryImpl query = util.getQuery(new QueryInfo(), module, "get", true);
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        JSONArray requests = new JSONArray();
        if (dobj.containsTable("WorkOrder")) {
            for (Iterator rows = dobj.getRows("WorkOrder"); rows.hasNext();) {
                requests.put(((Row) rows.next()).get("WORKORDERID"));
            }
        }
        JSONObject answer = new JSONObject().put("action", module.getAction()).put("requests", requests);
        if (dobj.containsTable("CategoryDefinition")) {
            JSONArray categories = new JSONArray();
            for (Iterator rows = dobj.getRows("CategoryDefinition"); rows.hasNext();) {
                categories.put(((Row) rows.next()).get("CATEGORYID"));
            }
            answer.put("categories", categories);
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(answer.toString());
        return null;
    }
}
