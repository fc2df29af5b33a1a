/*
 * Limits the request template query to the accounts the current user may see. getAllTemplatesDOSQL
 * takes the base query and, unless an exempting condition holds, merges in an account scope
 * criterion from getCriteriaAccountsList. That method uses the thread-local account id, or else
 * the user's read-only accounts; null means no restriction. The request flags come from a servlet
 * request stored under key "15" in the MSPThreadLocal map, or from MSPCustomThreadLocal.
 * getUserCriteriaForTemplates adds limits that apply only to requesters.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.servlet.MSPCustomThreadLocal;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPAGMappingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MSPRequestTemplateQueryUtil extends RequestTemplateQueryUtil {
    private static Logger logger =  Logger.getLogger(MSPRequestTemplateQueryUtil.class.getName());
    /**
     * Lone instance, created under the synchronized getInstance.
     */
    private static MSPRequestTemplateQueryUtil mspRequestTemplateQueryUtil=null;
    
    public static synchronized MSPRequestTemplateQueryUtil getInstance() {
        if(mspRequestTemplateQueryUtil == null) {
            mspRequestTemplateQueryUtil =  new MSPRequestTemplateQueryUtil();
        }
        return mspRequestTemplateQueryUtil;
    }
    
    @Override
    public SelectQuery getAllTemplatesDOSQL(Boolean selectAll) throws Exception{
        
        SelectQuery sql=super.getAllTemplatesDOSQL(selectAll);
		Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		// Any of these returns the base query with no account scope; because || short-circuits, a
		// null userId skips the thread-local checks that follow.
		if(userId == null || isFromRequestCustomMenu() || isFromReorder() || ServiceDeskUtil.getInstance().isSystemUserInAPI() || isUserBasedTemplatesNeeded()){
			return sql;
		}
		Set accountList = getCriteriaAccountsList();
		// A null set means every account is allowed, so the criteria are left as they are.
		if(accountList != null){
			MSPAGMappingUtil mspRequestTemplateUtil = MSPAGMappingUtil.getInstance("request_template");
			// The existing criteria and the allowed accounts are combined by the
			// "request_template" mapping utility into one criterion.
			Criteria mspCriteria = mspRequestTemplateUtil.mergeTemplateScopeCriteria(sql.getCriteria(),accountList.toArray());
			sql.setCriteria(mspCriteria);
		}
		// The SQL string is rendered before the log call, even when FINE logging is off.
		logger.log(Level.FINE,"The sql is: {0}",RelationalAPI.getInstance().getSelectSQL(sql));
		return sql;
    }
    
    /**
	 * Gives the list of Accounts for which the user can perform the operation.
	 *
	 * @return <code>Set</code>- the account ids of the respective user, or null when no account restriction applies.
	 * @throws Exception includes all relevant exceptions.
	 */
	private Set getCriteriaAccountsList() throws Exception {
		// Under an SCP license no account restriction applies at all.
		if(ServiceDeskUtil.isSCPLicense()) {
			return null;
		}
		String accountId = getThreadLocalAccountID();
		Set accountList = null;
		DataObject templatesDO = null;
		// A nonzero thread-local id limits the scope to that single account, e.g. "42" gives
		// {"42"}; "0" means no single account was chosen, so the user's read-only accounts are
		// used.
		if (new Long(accountId.toString()).longValue()!=0) {
			accountList = new HashSet();
			accountList.add(accountId);
		} else {
			Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
			//To get the readonly accounts list. as it is to be used only in criteria.
			accountList = AccountUtil.getInstance().getUserAccounts_ReadOnly(userId);

			// Admin role changes shouldn't affect help desk configuration role
			if(userId != null) {
				// For users with the HelpdeskConfig role, a "true" forHelpDeskRole entry or a
				// fromPMTask request parameter lifts the account filter.
				if (ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) {
					HashMap resources = MSPThreadLocal.get();
					if(resources != null && resources.size() > 0) {
						//Project Module, during Move activity, Help desk config users didn't get templates
						if((resources.containsKey("forHelpDeskRole") && "true".equals(resources.get("forHelpDeskRole"))) || isFromPMTask()) {
							return null;
						}
					}
				}
			}
		}
		//Instead of all accounts null has to passed
		if (accountList.equals(AccountUtil.getInstance().getAllAccounts_ReadOnly().keySet())) {
			return null;
		}
		return accountList;
	}
	
	/**
	 * Yields "0" under an SCP license or on any exception; otherwise the thread-local account id.
	 * Callers read "0" as all accounts.
	 */
	protected String getThreadLocalAccountID() {
		if(ServiceDeskUtil.isSCPLicense()) {
			return "0";
		}
		String accountId;
		try{
			accountId = MSPThreadLocal.getAccountId().toString();
			if(accountId == null){
				if(ServiceDeskUtil.getInstance().isLoggedInUserRequester()){
					accountId = AccountUtil.getInstance().getRequesterAccount(ServiceDeskUtil.getInstance().getUserId()).toString();
				}
				else{
				accountId = "0";}
			}
		}
		catch(Exception ex){
			logger.log(Level.FINE, "Error in getting account ID from threadlocal, returning All accounts");
			accountId = "0";
		}
		return accountId;
	}
	
	protected boolean isFromRequestCustomMenu() throws Exception{
		// Returns false when no servlet request is stored; Boolean.valueOf is true only for "true"
		// in any case, so a missing parameter also gives false.
		HttpServletRequest request =(HttpServletRequest) MSPThreadLocal.get().get("15");
		if(request == null){
			return false;
		}
		
		return Boolean.valueOf(request.getParameter("fromRequestCustomMenu"));
	}
	
	protected boolean isUserBasedTemplatesNeeded() throws Exception{
		// A missing flag counts as false.
		Boolean isUserBasedTemplatesNeeded = (Boolean)MSPCustomThreadLocal.get("isUserBasedTemplatesNeeded");
		if(isUserBasedTemplatesNeeded ==  null){
			return false;
		}
		
		return isUserBasedTemplatesNeeded;
	}
	
	protected boolean isFromPMTask() throws Exception{
		HttpServletRequest request =(HttpServletRequest) MSPThreadLocal.get().get("15");
		if(request == null){
			return false;
		}

		return Boolean.valueOf(request.getParameter("fromPMTask"));
	}
	
    /**
     * Reads a request attribute, where isFromRequestCustomMenu and isFromPMTask read request
     * parameters.
     */
    public static final boolean isFromReorder(){
            return isFromModule("fromReorder");
    }

    // Checks whether the current request carries the given module attribute set to "true"
    private static final boolean isFromModule(String module){
            // False when the map or the request is absent; only the exact string "true" counts.
            boolean from = false;
            Map map = MSPThreadLocal.get();
            if(map != null) {
            	HttpServletRequest req = (HttpServletRequest)map.get("15");
	            if(req != null){
	                    String fromModule = (String)req.getAttribute(module);
	                    from = "true".equals(fromModule);
	            }
            }
            logger.log(Level.FINE, "The value of {0} is: {1}", new Object[]{module,from});
            return from;
    }
    
	@Override
	public Criteria getUserCriteriaForTemplates(Long userId) {
		Criteria userCriteria = null;
		try {
			userCriteria = super.getUserCriteriaForTemplates(userId);
			String userType = ServiceDeskUtil.getInstance().getUserType(userId);
			// Requesters only see templates with SHOWTOREQUESTER true; when the SSP setting
			// DISABLE_DEFAULT_REQUEST_TEMPLATE is "true", a TEMPLATENAME criterion on "Default
			// Request" is also added.
			if(userType.equals("Requester")) {
				userCriteria = userCriteria.and(new Criteria(Column.getColumn("RequestTemplate_List", "SHOWTOREQUESTER"), Boolean.TRUE, 0));
				
				String isDefaultTemplateDisabled = (String)ServiceDeskUtil.getInstance().getGlobalConfigParamValue("SSP", "DISABLE_DEFAULT_REQUEST_TEMPLATE");
				if(isDefaultTemplateDisabled.equals("true")) {
					userCriteria = userCriteria.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Request", 1));
				}
			}
		} catch(Exception ex) {
			// Any exception is printed, and whatever criteria were built so far are returned: null
			// if the base call failed.
			ex.printStackTrace();
		}
		return userCriteria;
	}
	
}
