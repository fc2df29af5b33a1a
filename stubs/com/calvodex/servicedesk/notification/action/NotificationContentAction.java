// Stand-in for the service-desk platform's notification-content action: shows the $variables of the form's module.
package com.calvodex.servicedesk.notification.action;

import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NotificationContentAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        request.setAttribute("variables", ((NotificationContentForm) form).getVariableMap());
        return mapping.findForward("notificationContent");
    }
}
