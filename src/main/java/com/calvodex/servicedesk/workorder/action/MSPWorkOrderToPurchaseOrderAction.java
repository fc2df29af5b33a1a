/*
 * Checks that a non-privileged user may act on every purchase order named in a
 * work-order/purchase-order association request before the parent action runs. The operation
 * parameter decides where the ids come from. detach_requests and associate_requests carry a single
 * purchaseOrderID, while associate_po and detach_po carry one id per checkbox value. Each id is
 * mapped to its account, and the first unauthorised account forwards to AuthError. The system
 * user, view-all users, other operations and requests with no ids go straight to the parent
 * execute.
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPWorkOrderToPurchaseOrderAction extends WorkOrderToPurchaseOrderAction {

	private static Logger logger = Logger.getLogger(MSPWorkOrderToPurchaseOrderAction.class.getName());
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		
		if(!(ServiceDeskUtil.getInstance().getSystemUser().equals(userId) || MSPAPIAdminUtil.getInstance().canUserViewAll(userId))){
                    ArrayList<Long> poIds = new ArrayList<>();
                    String operation = request.getParameter("operation");

                    // Example: operation=associate_po with checkbox values 5 and 9 collects [5,
                    // 9]. If the account of 9 is not authorised, the action forwards to AuthError
                    // even though 5 passed.
                    if("detach_requests".equals(operation) || "associate_requests".equals(operation)){
                        if(request.getParameter("purchaseOrderID")!=null)
                            poIds.add(Long.valueOf(request.getParameter("purchaseOrderID")));
                    }
                    else if("associate_po".equals(operation) || "detach_po".equals(operation)){
                        if(request.getParameterValues("checkbox")!=null){
                            String[] poIdsStr = request.getParameterValues("checkbox");
                            
                            for(String s : poIdsStr){
                                // A non-numeric checkbox value makes Long.valueOf throw
                                // NumberFormatException, ending execute before any account is
                                // checked.
                                poIds.add(Long.valueOf(s));
                            }
                        }
                    }
                    
                    if(!poIds.isEmpty()){
                        // The loop returns on the first failing id, so the parent action runs only
                        // when every collected id passes.
                        for(Long poId : poIds){
                            Long accId = MSPDeskUtil.getInstance().getPOAccountId(poId);

                            if(!AccountUtil.getInstance().isUserAuthorizedForAccount(accId.toString())){
                                return mapping.findForward("AuthError");
                            }
                        }
                    }
		}
		return super.execute(mapping, form, request, response);
	}
}
