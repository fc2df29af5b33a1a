/*
 * Runs the inherited contract definition action within the scope of one account. It first finds
 * the contract id from several request parameters and publishes that contract's account id as the
 * request attribute contractAccountId. It then checks that the user may access the contract. When
 * the thread's account entry under key "1" is "0", it puts the first account the user can see
 * there for the duration of super.execute, then puts the previous value back.
 */
package com.adventnet.servicedesk.contract.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPContractDefAction extends ContractDefAction
{
    
     public MSPContractDefAction()throws Exception
     {
     }

       public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
       {
        HashMap map=MSPThreadLocal.get();
         String oldAccountId = (String)map.get("1");

		String mode = request.getParameter("contractMode");
		String contractId = request.getParameter("contractID");
		// With no contractID parameter, cID is tried next.
		if(contractId == null) {
			contractId = request.getParameter("cID");
		}
		// Because cID was already tried above, in the renew and edit modes only oldContractID can
		// still supply an id here.
		if(contractId == null && ("renewCO".equals(mode) || "renewedCO".equals(mode) || "editCO".equals(mode))) {
			if(request.getParameter("cID") != null) {
				contractId = request.getParameter("cID");
			} else if(request.getParameter("oldContractID") != null) {
				contractId = request.getParameter("oldContractID");
			}
			
		}
		if(contractId != null && !"".equals(contractId)){
			String accountId = null;
			// Any failure, such as a non-numeric id like "abc" or a lookup that yields nothing,
			// leaves contractAccountId set to null rather than aborting the request.
			try{
				accountId = this.getAccountForContract(new Long(contractId)).toString();
			} catch(Exception e){
				accountId = null;
			}
			request.setAttribute("contractAccountId", accountId);
		} else {
			// Without a contract id, the view falls back to the account currently held in the
			// thread map.
			request.setAttribute("contractAccountId", oldAccountId);
		}
		if(!MSPDeskUtil.getInstance().isUserAuthorised(contractId,"Contract")){
        	  return mapping.findForward("AuthError");
         }
        
        // Only the value "0" triggers the swap. The account used is the first key returned by the
        // accounts map's iterator. A user with no accounts leaves "0" in place.
        if(oldAccountId.equals("0"))
        {
            Map accountsMap=AccountUtil.getInstance().getAllAccounts(ServiceDeskUtil.getInstance().getUserId());
            Iterator accountIter=accountsMap.keySet().iterator();
           
            if(accountIter.hasNext())
            {
                 Long accountId=(Long)accountIter.next();
                 map.put("1",""+accountId);
                 MSPThreadLocal.set(map);
            }           
        }
      
       ActionForward returnValue= super.execute(mapping, form, request, response);
       
       // Puts the original account back into the shared map, so the temporary account only applies
       // while the superclass runs.
       map.put("1",oldAccountId);
       MSPThreadLocal.set(map);	
       // Copies the cID attribute left by the superclass into contractID.
       request.setAttribute("contractID", request.getAttribute("cID"));
       return returnValue;
       }
    /**
     * getAccountForContract method is used to get a account id of a contract
     * @param contId Long
     * @return Long
     */  
      private Long getAccountForContract(Long contId) throws Exception
      {
        // Reads the single ACCOUNTID value from the ContractAccountMapping row whose CONTRACTID
        // matches contId.
        return (Long)DBUtilities.getInstance().getResultObject("ContractAccountMapping",
                                                    new Criteria(Column.getColumn("ContractAccountMapping", "CONTRACTID"),contId,0),"ACCOUNTID");
      }
   
}
