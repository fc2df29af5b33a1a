/*
 * Limits the work-order-to-purchase-order association list to users allowed to see the purchase
 * order's account. The system user and users who can view all accounts skip the check. For anyone
 * else, the purchase order id comes from the form, or from the purchaseOrderID parameter when the
 * form holds none. That id is mapped to its account and checked. An unauthorised account forwards
 * to AuthError, and every other path reaches the parent action.
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.workorder.form.WOToPOAssociationListForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPWOToPOAssociationListAction extends WOToPOAssociationListAction {
    public ActionForward execute (ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            
            // Only the system user or a user with view-all rights bypasses the account check
            // below.
            if(!(ServiceDeskUtil.getInstance().getSystemUser().equals(userId) || MSPAPIAdminUtil.getInstance().canUserViewAll(userId))){
                WOToPOAssociationListForm wpalForm = (WOToPOAssociationListForm) form;
                Long purchaseOrderID = wpalForm.getPoid();   
                
                if(purchaseOrderID == null){
                    String poidStr = request.getParameter("purchaseOrderID");
                    
                    // A missing or non-numeric parameter is swallowed here and leaves the id null,
                    // so the account check is skipped and the parent action runs.
                    try{
                        purchaseOrderID = Long.valueOf(poidStr);
                    }catch(Exception e){
                        
                    }
                }
                	
                if(purchaseOrderID != null){        
                    Long accId = MSPDeskUtil.getInstance().getPOAccountId(purchaseOrderID);
            
                    // The account id is passed as a String, so the Long from getPOAccountId is
                    // converted with toString.
                    if(!AccountUtil.getInstance().isUserAuthorizedForAccount(accId.toString())){
                        return mapping.findForward("AuthError");
                    }
                }
            }
                return super.execute(mapping, form, request, response);
            }
}
