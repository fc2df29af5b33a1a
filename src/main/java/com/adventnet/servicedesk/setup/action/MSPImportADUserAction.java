/*
 * Adapts the Active Directory user import to accounts. It saves the thread's account map in the
 * session under mspThreadLocalMap and treats the domain value "-1" as no domain. The initial view
 * fills in organization and domain lists for the chosen account. Other requests delegate to the
 * superclass; a null forward with an organization set leads to the directory details page. Save
 * failures reported as ServiceDeskException become a user-facing message instead of an error.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.MSPAssetUtil;
import com.adventnet.servicedesk.setup.form.ImportADUserForm;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class MSPImportADUserAction extends ImportADUserAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			 HttpServletRequest request,
			 HttpServletResponse response) throws Exception {
		
		ImportADUserForm adUserForm = (ImportADUserForm) form;
		String selectOUs = adUserForm.getSelectOUs();
        String importUser = adUserForm.getImportUser();
		String selectedDomain = adUserForm.getDomainName();
		HttpSession session = request.getSession();
		   HashMap resources=MSPThreadLocal.get();
		   // Stored before any branch runs, so every path leaves the same map object in the
		   // session.
		   session.setAttribute("mspThreadLocalMap",resources);
		// "-1" is cleared both locally and on the form, so later checks and the superclass see no
		// domain.
		if("-1".equals(selectedDomain)){
			selectedDomain = null;
			adUserForm.setDomainName(null);
		}
		// The initial view applies only when no domain, OUs or import user are given and operation
		// is "view", taken from either the parameter or the attribute.
		if(selectedDomain == null && selectOUs == null && importUser == null && ("view".equals(request.getParameter("operation")) || "view".equals(request.getAttribute("operation")))){
			request.setAttribute("orgList", UserAdminUtil.getInstance()
					.populateSite(null));
			// With msp=true, the user's available organization is preselected and its domains are
			// loaded.
			if(request.getParameter("msp")!=null && request.getParameter("msp").equals("true"))
			{
				adUserForm.setOrganization(""+ServiceDeskUtil.getInstance().getAvailableOrganization());
				loadDomainDetails(adUserForm, request);			
			}
			request.setAttribute("attributeDetailsList", new ArrayList());
			
			String accId = request.getParameter("accId");
			// accId is applied after the superclass runs, so its organization, selectOrg, session
			// account and domain list overwrite anything set earlier or by super.
			ActionForward forward = super.execute(mapping, form, request, response);
			if(accId != null){
				adUserForm.setOrganization(accId);
				request.setAttribute("selectOrg", accId);
				request.getSession().setAttribute("persistentAccountId", accId);
				request.setAttribute("domainList",MSPAssetUtil.getInstance().getAccountDomains(new Long(accId)));
			}
			return forward;
		}
		ActionForward forward = super.execute(mapping, form, request, response);
		// A null forward with an organization means the superclass chose no page, so domain
		// details are loaded and the directory details page is shown.
		if(forward == null && adUserForm.getOrganization() != null){
			request.setAttribute("attributeDetailsList", new ArrayList());
			loadDomainDetails(adUserForm, request);
			return mapping.findForward("GetActiveDirDetails");
		}
		return forward;
	}
	protected void loadDomainDetails(ImportADUserForm adUserForm, HttpServletRequest request) throws Exception{
		request.setAttribute("orgList", UserAdminUtil.getInstance()
				.populateSite(null));
		request.setAttribute("selectOrg", adUserForm.getOrganization());
		// The organization must parse as a Long. Otherwise a NumberFormatException propagates from
		// this method.
		request.setAttribute("domainList",MSPAssetUtil.getInstance().getAccountDomains(new Long(adUserForm.getOrganization())));
		request.getSession().setAttribute("persistentAccountId", adUserForm.getOrganization());
		request.setAttribute("selectDomain", adUserForm.getDomainName());
	}
    protected void handleSave(ImportADUserForm adUserForm, HttpServletRequest request) throws Exception{
    	// Only ServiceDeskException is turned into a failure message. Other exceptions from the
    	// save still propagate.
    	try{
    		super.handleSave(adUserForm, request);
    	}catch(ServiceDeskException sde){
    		ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.setup.ad.notsupported"), false);
            
    	}
    }

}
