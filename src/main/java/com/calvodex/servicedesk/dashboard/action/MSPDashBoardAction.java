/*
 * Checks, before the normal dashboard runs, that the user's saved dashboard site still belongs to
 * the current account. The account comes from the request parameter or, failing that, the session.
 * If the saved site maps to another account, the preference is reset to "0" or "-2" depending on
 * the user's access. Control then always passes to the parent dashboard action.
 */
package com.calvodex.servicedesk.dashboard.action;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.zoho.authentication.AuthenticationUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPDashBoardAction extends DashBoardAction{
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res) throws Exception {
				
		String accountIdstr = req.getParameter("persistentAccountId");
		long sessionAccId=0;
		if(accountIdstr != null)
		{
			sessionAccId = new Long(accountIdstr.toString()).longValue();
		}
		else
		{
			// The request parameter takes precedence over the session attribute.
			sessionAccId = new Long(req.getSession().getAttribute("persistentAccountId").toString()).longValue();
		}
		
		if(sessionAccId != 0)
		{
			Long accountId = AuthenticationUtil.getAccountID();
			String siteId = null;
			String fromPref = ServiceDeskUtil.getInstance().getUserPreference(accountId.longValue(), "DASHBOARD-SITE");
			int fromPrefI=0;
			if (fromPref != null) 
			{
				// A non-numeric preference makes parseInt throw NumberFormatException, which
				// propagates out of execute.
				fromPrefI = Integer.parseInt(fromPref);
				// "0" and "-2" are the only values this method writes back, so a preference that
				// was reset once skips this lookup on later requests.
				if (fromPrefI != (int)0 && fromPrefI != (int)-2)
				{
					// Stays -1 when the site has no owning account, so the comparison below always
					// triggers a reset. For example, site 15 owned by account 7 while the session
					// account is 3 also resets.
					long accId = -1;
					Long accIdLong = AccountUtil.getInstance().getAccountForSite(new Long(fromPref));
					if (accIdLong != null) 
					{
						accId = accIdLong.longValue();
					}
					// Reset the dashboard site when it belongs to a different account
					if (sessionAccId != accId) 
					{
						// Admins and all-access technicians get "0", and every other user gets
						// "-2".
						if(req.isUserInRole("SDAdmin") || ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId()))
						{
							siteId = "0";
						}
						else
						{
							siteId = "-2";
						}
						ServiceDeskUtil.getInstance().setUserPreference(accountId.longValue(), "DASHBOARD-SITE", siteId);
					}
				} 
			}
		
		}
		
		return super.execute(mapping, form, req, res);
    }
	
	
}
