// Stand-in for the service-desk platform's merge of requests (/MergeRequests.do?parentId=P&childIds=C1,C2): the child
// requests' worklogs move to the parent (WorkOrderToCharge), with the conversation utility the platform hands out
// (CONVERSATION_UTIL) taking part before and after the move, as an edition's utility may.
package com.calvodex.servicedesk.workorder.merge;

import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.ConversationUtil;

import java.lang.reflect.Method;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class MergeRequestsAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long parentId = Long.valueOf(request.getParameter("parentId"));
        String[] parts = request.getParameter("childIds").split(",");
        Long[] childIds = new Long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            childIds[i] = Long.valueOf(parts[i].trim());
        }
        ConversationUtil util = (ConversationUtil) ServiceDeskUtil.getUtilClassInstance("CONVERSATION_UTIL", null);
        if (util == null) {
            util = new ConversationUtil();
        }
        Method pre = hook(util, "preWorklogMigrationToParent");
        Object converted = pre == null ? null : pre.invoke(util, parentId, childIds);
        JSONArray moved = new JSONArray();
        for (Long childId : childIds) {
            for (Object chargeId : SDQueryUtil.column("SELECT CHARGEID FROM WorkOrderToCharge WHERE WORKORDERID = ?", childId)) {
                moved.put(chargeId);
            }
            SDQueryUtil.execute("UPDATE WorkOrderToCharge SET WORKORDERID = ? WHERE WORKORDERID = ?", parentId, childId);
        }
        Method post = hook(util, "postWorklogMigrationToParent");
        if (post != null) {
            post.invoke(util, parentId, (List) converted);
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(new JSONObject().put("parent", parentId).put("moved_worklogs", moved).toString());
        return null;
    }

    private static Method hook(Object util, String name) {
        for (Method m : util.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                return m;
            }
        }
        return null;
    }
}
