// Stand-in for the service-desk platform's request approval screen (/RequestApproval.do?woID=N): the request's
// approval levels and the name of its next one; a POST submits the request for its next level (to the approvers
// given as "approver" and "orgRole", else to its template's), through the multi-level approval utility the platform
// hands out (REQUEST_MLA_UTIL).
package com.calvodex.servicedesk.workorder.approval.action;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestApprovalAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long requestId = Long.valueOf(request.getParameter("woID"));
        RequestMLAUtil util = (RequestMLAUtil) ServiceDeskUtil.getUtilClassInstance("REQUEST_MLA_UTIL", null);
        if (util == null) {
            util = new RequestMLAUtil();
        }
        response.setContentType("application/json;charset=UTF-8");
        if ("POST".equalsIgnoreCase(request.getMethod())) {
            try {
                util.submitForNextLevel(requestId, ids(request.getParameterValues("approver")), ids(request.getParameterValues("orgRole")));
            } catch (ServiceDeskException e) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                response.getWriter().write(new JSONObject().put("error", e.getMessage()).toString());
                return null;
            }
        }
        JSONArray levels = new JSONArray();
        for (Object[] r : SDQueryUtil.rows("SELECT LEVELID, LEVELVALUE, LEVELNAME FROM ApprovalLevel WHERE WORKORDERID = ? ORDER BY LEVELVALUE", requestId)) {
            levels.put(new JSONObject().put("level", r[1]).put("name", r[2])
                    .put("approvers", new JSONArray(SDQueryUtil.column("SELECT APPROVERID FROM ApprovalDetails WHERE LEVELID = ? AND APPROVERID IS NOT NULL", r[0])))
                    .put("org_roles", new JSONArray(SDQueryUtil.column("SELECT ORGROLEID FROM ApprovalDetails WHERE LEVELID = ? AND ORGROLEID IS NOT NULL", r[0]))));
        }
        String nextLevel = util.getNextApprovalLevelName(requestId);
        JSONObject answer = new JSONObject().put("request", requestId).put("approval_levels", levels).put("next_approval_level", nextLevel == null ? JSONObject.NULL : nextLevel);
        response.getWriter().write(answer.toString());
        return null;
    }

    private static ArrayList<Long> ids(String[] values) {
        ArrayList<Long> ids = new ArrayList<>();
        for (String value : values == null ? new String[0] : values) {
            ids.add(Long.valueOf(value));
        }
        return ids;
    }
}
