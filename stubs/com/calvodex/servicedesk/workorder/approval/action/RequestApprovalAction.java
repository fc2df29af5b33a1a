// Stand-in for the service-desk platform's request approval screen (/RequestApproval.do?woID=N): the name of the
// request's next approval level, from the multi-level approval utility the platform hands out (REQUEST_MLA_UTIL).
package com.calvodex.servicedesk.workorder.approval.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class RequestApprovalAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long requestId = Long.valueOf(request.getParameter("woID"));
        RequestMLAUtil util = (RequestMLAUtil) ServiceDeskUtil.getUtilClassInstance("REQUEST_MLA_UTIL", null);
        if (util == null) {
            util = new RequestMLAUtil();
        }
        String nextLevel = util.getNextApprovalLevelName(requestId);
        JSONObject answer = new JSONObject().put("request", requestId).put("next_approval_level", nextLevel == null ? JSONObject.NULL : nextLevel);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(answer.toString());
        return null;
    }
}
