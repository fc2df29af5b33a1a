/*
 * Prepares each API request for account-aware handling. handleRequestForMSP derives a servlet key
 * from the request path and resolves a persistent account id and a servlet-specific account id
 * from several sources in a fixed priority. It then stores the request context in MSPThreadLocal
 * through setThreadLocalMap and rejects users who may not see that account. When persistence is
 * on, the chosen ids are written back to the HTTP session, so later requests that carry no
 * explicit id reuse them.
 */
package com.calvodex.servicedesk.sdpapi.v2.util;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.db.generator.MSPSQLGenerator;
import com.adventnet.servicedesk.util.MSPXMLConfig;
import com.adventnet.servicedesk.utils.AccountDisplay;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.APIDeclarationsInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class MSPAPIV2Util extends SDPAPIV2Util {
	private static Logger logger = Logger.getLogger(MSPAPIV2Util.class.getName());

	private static MSPAPIV2Util mspV2Util = null;

	public static synchronized MSPAPIV2Util getInstance() {
		if (mspV2Util == null) {
			mspV2Util = new MSPAPIV2Util();
		}
		return mspV2Util;
	}

	
	public APIDeclarationsInterface getDeclarationsUtilInstance() throws Exception
	{
		return MSPAPIDeclarationsUtil.getInstance();
	}

	
	public void handleRequestForMSP(HttpServletRequest request, SDPAPIForm apiForm) throws Exception {
		SDRequestWrapper requestWrapper = getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);
		
		String servletName = request.getServletPath();
		// For /api/v3 the key keeps only the first path segment: a pathInfo of /requests/12/notes
		// has its second slash at index 9, giving /api/v3/requests, while a pathInfo with one
		// slash is kept whole. Other servlet paths keep only their last segment, so
		// /sdpapi/request becomes /request.
		if( "/api/v3".equals(servletName) ) {
			String entityName = request.getPathInfo();
			int secondOcc = entityName.indexOf("/", entityName.indexOf("/") + 1);
			if (secondOcc != -1) {							
				entityName = entityName.substring(0, secondOcc);
			}
			servletName = servletName + entityName;
		}
		else if(servletName.indexOf("/")!=-1)
		{
				servletName = servletName.substring(servletName.lastIndexOf("/"));
		}
		request.setAttribute("ALLACCOUNTS_ACCOUNTID", 0);
		String persistentAccountId = null; 
		// Sources are tried in order until one gives a non-null value: list info account_id, the
		// request parameter, the session attribute, then the wrapped entity input. An empty or
		// absent result becomes 1 when isIT360 is set and 0 otherwise.
		if(apiForm.getListInfoJson()!=null && apiForm.getListInfoJson().has("account_id")) {
			persistentAccountId = apiForm.getListInfoJson().get("account_id").toString();
		}

		if (persistentAccountId == null) {
			persistentAccountId = request.getParameter("persistentAccountId");
		}
		if (persistentAccountId == null && request != null && request.getSession() != null) {
			persistentAccountId = (String) request.getSession().getAttribute("persistentAccountId");
		}
		if(persistentAccountId==null) {
			persistentAccountId = requestWrapper.getParameter("persistentAccountId");
		}
		if ((persistentAccountId == null) || (persistentAccountId.equals(""))) {
			persistentAccountId = ServiceDeskUtil.isIT360 ? "1" : "0";
		}
		// An id of 0 is replaced by the user's requester account only when credentials are present
		// and the user holds SDAccountManager.
		if ("0".equals(persistentAccountId)) {
			if (ServiceDeskUtil.getInstance().getLoggedInUserCredentials() != null && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
				persistentAccountId = AccountUtil.getInstance().getRequesterAccount(ServiceDeskUtil.getInstance().getUserId()).toString();
			}
		}
		String accountId = persistentAccountId;
		Map paramMap = MSPSQLGenerator.getParamMap(servletName, request);
		logger.log(Level.FINE, "The paramMap obtained is:{0}", paramMap);
		// A non-null attribute name scopes this servlet to one account. The id comes from the
		// named request parameter, then the configured account display, then the wrapped input,
		// and list info under the same name overrides them all; null or the text null becomes 0.
		String sattribute = MSPSQLGenerator.getSessionAttribute(servletName, paramMap);
		String persistValue = request.getParameter("persistAccountID");
		boolean persistAccId = true;
		// Persistence defaults to on, and any value other than true, ignoring case, turns it off.
		if (persistValue != null) {
			persistAccId = Boolean.valueOf(persistValue);
		}
		if (sattribute != null) {
			accountId = request.getParameter(sattribute);
			if (accountId == null) {
				Map paramsMap = MSPXMLConfig.getParamsMap(servletName, request);
				AccountDisplay acdisp = MSPXMLConfig.getAccountDisplay(servletName, paramsMap, request);
				if (acdisp != null) {
					accountId = acdisp.getAccountId().toString();
				}
			}
			if(accountId == null) {
				accountId = requestWrapper.getParameter(sattribute);
			}
			if(apiForm.getListInfoJson()!=null && apiForm.getListInfoJson().has(sattribute)) {
				accountId = apiForm.getListInfoJson().get(sattribute).toString();
			}
			if (accountId == null || "null".equals(accountId)) {
				accountId = "0";
			}
			if (persistAccId) {
				logger.log(Level.FINE, "The setting attribute in seesion : {0}", sattribute);
				request.getSession().setAttribute(sattribute, accountId);
			}
			logger.log(Level.FINE, "The seesion attribute from generator: {0}", sattribute);
		}
		// This must run before the check below, which reads key 14 from the map stored here.
		setThreadLocalMap(accountId, servletName, paramMap, request,requestWrapper);
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		String userType = ServiceDeskUtil.getInstance().getUserType();
		// Reject access to accounts the current user is not associated with
		if ((userId != null) && (!accountId.equals("0"))) {
			if (((userType.equals("Technician")) && (!MSPThreadLocal.get().get("14").equals(true))
					&& (!MSPSQLGenerator.isSiteRestricted(servletName, paramMap))
					&& (!AccountUtil.getInstance().isUserAuthorizedForAccount(accountId)))
				|| ((userType.equals("Requester"))
						&& (!Long.valueOf(accountId).equals(AccountUtil.getInstance().getRequesterAccount(userId)))))
			 {
				logger.log(Level.INFO, "User {0} is not authorized for account {1}",
						new Object[] { ServiceDeskUtil.getInstance().getUserId(), accountId });
				logger.log(Level.INFO, "userType : " + userType);
				logger.log(Level.FINE, "MSPThreadLocal.get() : {0}", MSPThreadLocal.get());
				logger.log(Level.FINE, "isSiteRestricted : {0}", MSPSQLGenerator.isSiteRestricted(servletName, paramMap));
				logger.log(Level.FINE, "isUserAuthorizedForAccount : {0}",
						AccountUtil.getInstance().isUserAuthorizedForAccount(accountId));
				logger.log(Level.FINE, "requesterAccount : {0}", AccountUtil.getInstance().getRequesterAccount(userId));
				request.setAttribute("module", "AuthError");
				throw MessageUtil.getInstance().constructSDException("sdp.api.errormessage.inputdata.invalid");
			}
		}
		// The servlet attribute is written a second time here, and persistentAccountId is saved
		// even when no servlet attribute applies.
		if (persistAccId) {
			HttpSession session = request.getSession();
			if ((sattribute != null) && (accountId != null)) {
				session.setAttribute(sattribute, accountId);
			}
			session.setAttribute("persistentAccountId", persistentAccountId);
		}
	}

	/**
	 * Builds a new map on each call and hands it to MSPThreadLocal.set. Key 14 is true for admins;
	 * for anyone else it is true only when they hold none of the four scope roles, so a non-admin
	 * holding ViewQueueReq gets false.
	 */
	public static void setThreadLocalMap(String accountId, String servletName, Map paramMap,
			HttpServletRequest req,SDRequestWrapper requestWrapper) throws Exception {
		HashMap map = new HashMap();
		map.put("16", ServiceDeskUtil.getInstance().getUserId());
		map.put("1", accountId);
		map.put("10", servletName);
		boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
		map.put("11", Boolean.valueOf(isAdmin));
		map.put("12", paramMap);
		map.put("13", AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId()));
		boolean viewAll = true;
		if (!isAdmin) {
			String[] viewScope = { "ViewScopedReq", "ViewQueueReq", "ViewAssociatedAccountData",
					"ViewAssociatedSiteData" };
			for (int i = 0; i < viewScope.length; i++) {
				viewAll &= !ServiceDeskUtil.getInstance()
						.isUserContainsRole(viewScope[i], ServiceDeskUtil.getInstance().getUserId());
			}
		}
		map.put("14", Boolean.valueOf(viewAll));
		map.put("15", req);
		map.put("17", requestWrapper);
		MSPThreadLocal.set(map);
	}
}
