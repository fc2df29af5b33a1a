// Stand-in for the service-desk platform's custom-trigger edit screen (/CustomTrigger.do?action_id=N): the trigger
// (a request business rule) as the edit form shows it, from RequestActionExecutionUtil.getAutoActionEditObj.
package com.calvodex.servicedesk.actionplugin.workorder.action;

import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CustomTriggerAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(RequestActionExecutionUtil.getInstance().getAutoActionEditObj(request).toString());
        return null;
    }
}
