// Stand-in for the service-desk platform's WorkOrderToPurchaseOrderAction: the action linking a request to a purchase order.
package com.calvodex.servicedesk.workorder.action;

import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WorkOrderToPurchaseOrderAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return mapping.findForward("woToPO");
    }
}
