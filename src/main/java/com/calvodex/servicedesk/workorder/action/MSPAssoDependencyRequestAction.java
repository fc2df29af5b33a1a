/*
 * Runs an access check on the work order before the inherited dependency-request action.
 * WorkorderId is parsed and checked through WorkOrderUtil. A denial forwards to AuthError and the
 * parent execute never runs. Otherwise the same mapping, form, request and response pass to
 * AssoDependencyRequestAction unchanged.
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPAssoDependencyRequestAction extends AssoDependencyRequestAction {
    
    private Logger logger = Logger.getLogger(MSPAssoDependencyRequestAction.class.getName());
    
    /**
     * A missing or non-numeric WorkorderId makes Long.valueOf throw NumberFormatException out of
     * execute, before the permission check or the parent runs.
     */
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception {

      // Permission check for MSP - Start

      Long woId = Long.valueOf(request.getParameter("WorkorderId"));
      boolean permission = WorkOrderUtil.getInstance().checkUserAccessPersmission(woId);
      if(!permission)
      {
         return mapping.findForward("AuthError");
      }
	// Permission check for MSP - End
      
      return super.execute(mapping,form,request,response);
    }
}
