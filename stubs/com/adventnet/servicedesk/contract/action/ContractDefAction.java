// Stand-in for the service-desk platform's ContractDefAction: the contract form action; the contract it works on is left in the request as cID.
package com.adventnet.servicedesk.contract.action;

import com.adventnet.servicedesk.contract.form.ContractDefForm;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContractDefAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (form instanceof ContractDefForm && ((ContractDefForm) form).getContractID() != null) {
            request.setAttribute("cID", ((ContractDefForm) form).getContractID());
        }
        return mapping.findForward("contractPage");
    }
}
