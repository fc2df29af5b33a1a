/*
 * Extends the request mail handling for a multi-account setup, covering how a request's account
 * and site are chosen and how lookups are narrowed by them. Parsed account fields are mapped onto
 * the work order bean, and an account is resolved from its name, from the To/Cc addresses, or from
 * the sender's own account or site. setAdditionalPropertiesInWOBean stores a To/Cc-based account
 * in the bean under "mailAddressBasedAccount" as a fallback for later steps, and
 * setAccountForMailBean removes that key once it has fixed the final account and site. Requester
 * search queries, template checks, group-site selection and access to parent request details are
 * narrowed by account or site as well. One shared instance comes from a lazy holder, and it keeps
 * the reason for a To/Cc-based account until getRequestAccountReason reads and clears it.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.workorder.MSPWorkOrderAPIUtil;
import com.calvodex.servicedesk.mail.core.IncomingMail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPRequestMailUtil extends RequestMailUtil
{
    private static Logger logger = Logger.getLogger(MSPRequestMailUtil.class.getName());
    /**
     * Holds {"request_account_reason":"TOADDRESS"} after a To/Cc-based account is accepted. It
     * lives on the shared instance, so the next getRequestAccountReason call on that instance
     * returns it whichever mail set it.
     */
    private JSONObject requestAccountReason = null;
    /**
     * Map keys that getUserSQL reads from userMap; ACCOUNTID is also the parsed field name matched
     * in handleForOtherFields.
     */
    private static final String SITEID = "siteId";
    private static final String ACCOUNTID = "accountId";
    
    /**
     * JVM class initialization runs this block once, on the first getInstance call. The class
     * registered under "REQUEST_MAIL_UTIL" is preferred, and a plain instance is built when the
     * lookup returns null. If the lookup throws, including a failed cast, the error is logged,
     * instance stays null and getInstance returns null.
     */
    private static class ObjectHolder
    {
        public static MSPRequestMailUtil instance;
        
        static 
        {
            try
            {
                ServiceDeskUtil.getInstance();
                ObjectHolder.instance = (MSPRequestMailUtil)ServiceDeskUtil.getUtilClassInstance("REQUEST_MAIL_UTIL", null);
                if(ObjectHolder.instance == null) 
                {
                    ObjectHolder.instance = new MSPRequestMailUtil();
                }
            }
            catch(Exception e)
            {
                logger.log(Level.SEVERE, "Unable to instantiate class for RequestMailUtil:", e);
            }
        }
    }    
    
    public static MSPRequestMailUtil getInstance()
    {
        return ObjectHolder.instance;
    }

	/**
	 * The base class gets the first chance at every field; only fields it leaves unhandled reach
	 * the two account cases here. Both cases write into the same account JSON, creating a new
	 * account bean when the bean has none. For example, "account: Acme" and "accountId: 12", in
	 * either order, end as account {name: "Acme", id: "12"}, with the id kept as the raw string.
	 * Any other field returns false so the caller can treat it as unhandled.
	 */
	@Override
	public boolean handleForOtherFields(String field, String value, WorkOrder woBean, JSONObject technician, JSONObject requester) throws Exception 
	{
		boolean isHandled = super.handleForOtherFields(field, value, woBean, technician, requester);
		if(isHandled)
			return isHandled;
		if (field.equalsIgnoreCase("account")) 
		{
			JSONObject accountJSON = woBean.optJSONObject("account");
			if (accountJSON == null)
			{
				accountJSON = EntityBeanObject.getNewBeanObject(Entity.getByName("account"));
			}
			accountJSON.put("name", value);
			woBean.put("account", accountJSON);
			isHandled = true;
		} 
		else if (field.equalsIgnoreCase(ACCOUNTID))
		{
			JSONObject accountJSON = woBean.optJSONObject("account");
			if(accountJSON == null)
			{
				accountJSON = EntityBeanObject.getNewBeanObject(Entity.getByName("account"));
			}
			accountJSON.put("id", value);
			woBean.put("account", accountJSON);
			isHandled = true;
		}
		return isHandled;
	}	
    
    /*
     * applicable for generation of userMap in search user
     */
    protected void modifySearchUserMap(HashMap userMap, WorkOrder requestMailPropertyBean, String userType) 
    {
        // Technician searches never get an account filter, and other searches get one only when
        // the bean carries an "account" key. The id comes from the bean's account id or name
        // first, then from the To/Cc account stored earlier. getUserSQL then limits the requester
        // search to that account; a 0 from beanNotAssociatedToAnyAccount becomes a no-account
        // criterion under the SCP license.
        if(!"technician".equals(userType) && requestMailPropertyBean.has("account")){
            Long accountID = getAccountIDFromMailWOBean(requestMailPropertyBean);
            if(accountID == null)
            {
            	accountID = getMailAddressBasedAccount((MSPWorkOrder)requestMailPropertyBean);
            }
            if(accountID != null)
            {
            	userMap.put(ACCOUNTID, accountID);
            }
        }
    }
    
    /*
     * applicable for generate new JSON with accountDetails
     */
    protected void modifyUserInputJSON(JSONObject userInputJSON, WorkOrder requestMailPropertyBean) throws Exception
    {
        // Both null (no account key or unresolved name) and 0 (bean flagged as account-less) lead
        // to an explicit JSON null account below.
        Long accountID = getAccountIDFromMailWOBean(requestMailPropertyBean);
        //Setting the user as an SDP MSP Requester/Technician without an account if the account created in the subject is not available.
        if(accountID == null || accountID == 0L) 
        {
           userInputJSON.put("account", JSONObject.NULL);
        }
        else 
        {
           // A fresh account bean carrying only the resolved id is built, so any parsed name is
           // not passed on to the user input.
           JSONObject accountData = EntityBeanObject.getNewBeanObject(Entity.getByName("account"));
           accountData.put("id",accountID);
           userInputJSON.put("account",accountData);
        }
    }

    /*
     * To get Account ID from WOBean
     */
    public Long getAccountIDFromMailWOBean(WorkOrder woBean)
    {
        // The result is null when there is no "account" key, and 0 when the hook below flags the
        // bean. Otherwise it is the id already on the bean, or else an id looked up by account
        // name. Under the SCP license a missing account with that name is created. Lookup failures
        // are logged and leave the result null.
        MSPWorkOrder mspBean = (MSPWorkOrder)woBean;
        Long accountID = null;
        if(!mspBean.has("account")){ return accountID; }
        if(beanNotAssociatedToAnyAccount(mspBean))
        {
           return 0L;
        }
        accountID = mspBean.getAccountID();
        if(accountID == null)
        {
           String accountName = mspBean.getAccountName();
           if(accountName != null )
           {
               try
               {
                    accountID = AccountUtil.getInstance().getMSPAccountId(accountName);
                    if(accountID == null && ServiceDeskUtil.isSCPLicense())
                    {
                    	accountID = AccountUtil.getInstance().getOrCreateAccount(accountName);
                    }
                    // Writes the looked-up id back, so later callers in this class (template
                    // check, group site, account assignment) read it through getAccountID instead
                    // of repeating the name lookup.
                    mspBean.setAccountID(accountID);
               }
               catch(Exception e)
               {
                 logger.log(Level.INFO,"Expection while trying to get Account, so proceeding without account",e);
               }
           }
        }
        return accountID;
    }
    
    /*
     * To check if WO Bean should be associated with an Account
     * If yes,return false
     */
    protected boolean beanNotAssociatedToAnyAccount(MSPWorkOrder mspBean)
    {
        // Always false here, so the 0L path in getAccountIDFromMailWOBean is reached only when a
        // subclass overrides this hook.
        return false;
    }
    
    /*
     * To get Site ID from Subject
     */
    private Long getSiteIDFromMailWOBean(MSPWorkOrder woBean, Long parsedAccountId)
    {
       // Returns null when the bean has no site. When no account is passed, the stored To/Cc
       // account is used instead. With an account but no site id, the site is looked up by name
       // within that account. With both, the site id is kept only if the site belongs to that
       // account, so account 5 with site 9 owned by account 7 gives null. With no account, the id
       // is kept only if a site name exists for it. Exceptions are logged and give null.
       if(woBean.has("site") && woBean.opt("site") != null){
            Long parsedSiteId = woBean.getSiteID();
            if(parsedAccountId == null){
                Long mailAddressBasedAccount = getMailAddressBasedAccount(woBean);
                if(mailAddressBasedAccount != null){
                    parsedAccountId = mailAddressBasedAccount;
                }
            }
            try{
            if (parsedAccountId != null && parsedSiteId == null) 
            {
                String parsedSiteName = woBean.optJSONObject("site").optString("name",null);
                if(parsedSiteName!=null){
                    parsedSiteId = AccountUtil.getInstance().getSiteId(parsedAccountId, parsedSiteName);
                    if(parsedSiteId!=null){
                        return parsedSiteId;
                    }
                }
                return null;
            }
            else if(parsedAccountId != null){
                if(parsedAccountId.equals(AccountUtil.getInstance().getAccountForSite(parsedSiteId))){
                    return parsedSiteId;
                }  
            }
            else if(ServiceDeskUtil.getInstance().getSiteName(parsedSiteId) == null){
                return null;
            }
            else{
                return parsedSiteId;
            }
            }
            catch(Exception e){
                logger.log(Level.SEVERE,"Exception while tring to get site from mail content:",e);
            }
        }
        return null;         
    }
    
    /**
     * Puts "account" into the caller's skip set, because this class assigns the account itself
     * through handleForOtherFields and setAccountForMailBean.
     */
    public void modifySkipFields(HashSet<String> skipFields) 
    {
       skipFields.add("account");
    }
    
    @Override
    public void removeExtraFieldsInBean(WorkOrder woBean,String operation, Long userID) throws Exception
    {
    	// Assumes the bean is an MSPWorkOrder; the account and site must be final before the base
    	// class runs its common steps.
    	MSPWorkOrder mspWOBean = (MSPWorkOrder) woBean;
        setAccountForMailBean(mspWOBean, operation, userID); //If requester is not a MSP requester then we need to check and give him other site/account
        super.removeExtraFieldsInBean(woBean, operation, userID);  //perform common operations after setting site/account based on MSP logic
    }

	/**
	 * Runs while the mail is parsed. It stores the To/Cc-based account for later fallback reads,
	 * before any account is chosen for the request.
	 */
	protected void setAdditionalPropertiesInWOBean(WorkOrder woBean, IncomingMail incomingMail)
	{
		setMailAddressBasedAccount(woBean, incomingMail);							// Processing mail address based account before setting account
	}
	
	/*
	 * Method to set account based on mail address in case of normal mail
	 */
	private void setMailAddressBasedAccount(WorkOrder woBean, IncomingMail incomingMail)
	{
		// The key is written only for a non-null id, so has("mailAddressBasedAccount") alone means
		// an account was found.
		Long accountId = getMailAddressBasedAccount(incomingMail);
		if(accountId != null)
		{
			woBean.put("mailAddressBasedAccount", accountId);
		}
	}
	
	/*
	 * Method to get Account associated with an e-mail Address
	 */
	private Long getMailAddressBasedAccount(IncomingMail incomingMail)
	{
		StringBuffer mailAddresses = new StringBuffer();
		String address = incomingMail.getToAddress();
		if(address != null && ! address.equalsIgnoreCase("Not Provided")) 		/*NO I18N*/
		{
			mailAddresses.append(address);
		}
		address = incomingMail.getCcAddress();
		if(address != null && ! address.equalsIgnoreCase("Not Provided"))     /*NO I18N*/
		{
			if(mailAddresses.length() != 0)
			{
				mailAddresses.append(",");
			}
			mailAddresses.append(address);
		}
		try
		{
			Long accountId = MSPDeskUtil.getInstance().getAccountIdForEmailAddresses(mailAddresses.toString());
			// The account is accepted only if the sender is an MSP requester or already belongs to
			// that account. As a side effect, the reason is recorded on the shared instance.
			// Otherwise, or on an exception, the result is null.
			if(accountId != null && (MSPDeskUtil.getInstance().isMSPRequester(incomingMail.userId) || isUserPermittedForAccount(incomingMail.userId, accountId)))
			{
				JSONObject requestAccountReason_obj = new JSONObject();
				requestAccountReason_obj.put("request_account_reason", "TOADDRESS");
				setRequestAccountReason(requestAccountReason_obj);
	            return accountId;
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while trying to get Account based on e-mail IDs:",e);
		}
		return null;
	}
	
	/*
	 * Method to get the mail address based Account stored in the WO Bean
	 */
	private Long getMailAddressBasedAccount(MSPWorkOrder woBean)
	{
		if(woBean.has("mailAddressBasedAccount"))
		{
			// optLong yields a primitive that is boxed here; the key is present only when
			// setMailAddressBasedAccount stored a non-null id.
			return (Long) woBean.optLong("mailAddressBasedAccount");
		}
		return null;
	}
    
	/*
	 * Method is to check if requester is an MSP Requester/Technician and assign Account or Site to him based on certain conitions
	 */
	private void setAccountForMailBean(MSPWorkOrder mspWOBean, String operation, Long userID) throws Exception 
	{
	    // Two branches pick the account and site. The first is for a requester sender who is
	    // raising the request for someone else or is not an MSP requester. Everyone else, meaning
	    // technicians and MSP requesters raising for themselves, takes the second. The raw parsed
	    // account and site are then replaced by resolved ids, and whichever of the two is missing
	    // is derived from the other.
	    Long requestAccountId = null;
	    Long requestSiteId = null;
	    // raisingForSelf stays true when the mail names no requester that can be resolved.
	    boolean raisingForSelf = true, isMSPRequesterLoggedIn = MSPDeskUtil.getInstance().isMSPRequester(userID);
	    String userType = ServiceDeskUtil.getInstance().getUserType(userID);                                              //entry
	    Long requesterId = getRequesterBasedOnMailContent(mspWOBean); //entry
	    if (requesterId != null) {
	        Long userSite = ServiceDeskUtil.getInstance().getUserSite(requesterId);
	        if (!requesterId.equals(userID)) {
	            raisingForSelf = false;
	        } else {
	            // A requester raising for themselves starts with their own site. In the second
	            // branch this site survives unless the mail gives a valid site, and it also stops
	            // the To/Cc fallback there.
	            if ("Requester".equals(userType) && userSite != null) {
	                requestSiteId = userSite;                                                              //entry
	            }
	        }
	    }
	    if ("Requester".equals(userType) && (!raisingForSelf || !isMSPRequesterLoggedIn)) {
	        // Account managers (role SDAccountManager with their own account) may use a site named
	        // in the mail, but only within their own account. Failing that, they get the named
	        // requester's site when raising for someone else.
	        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", userID)) {                                  //entry
	            Long accountManagerAccount = AccountUtil.getInstance().getRequesterAccount(userID);
	            if (accountManagerAccount != null) {                                                                             //entry
	                Long parsedSiteId = getSiteIDFromMailWOBean(mspWOBean, accountManagerAccount);     //site from input
	                if (parsedSiteId != null) {
	                    requestSiteId = parsedSiteId;                                                  //entry
	                } else {
	                    if (requesterId != null && !raisingForSelf) {
	                        requestSiteId = ServiceDeskUtil.getInstance().getUserSite(requesterId);        //requester's site
	                    }
	                }
	            }
	        }
	        // The sender's own site comes next, and the To/Cc account is used only if no site was
	        // found at all.
	        if (requestSiteId == null) {
	            Long userSite = ServiceDeskUtil.getInstance().getUserSite(userID);                                        //user's site
	            if (userSite != null) {
	                requestSiteId = userSite;                                                  //entry
	            }
	        }
	        if (requestSiteId == null) {
	            requestAccountId = getMailAddressBasedAccount(mspWOBean);                    //entry
	        }
	    } else {
	        Long parsedAccountId = getAccountIDFromMailWOBean(mspWOBean);                                         //account from input
	        // A parsed id is kept only if it names an existing account. Otherwise it is cleared,
	        // so the site lookup falls back to the To/Cc account.
	        if (AccountUtil.getInstance().getAccountName(parsedAccountId) != null) {
	            if (isMSPRequesterLoggedIn) {                 
	                requestAccountId = parsedAccountId;                                                      //entry
	            } else {
	                // Non-MSP senders keep the account and site only if the permission checks
	                // below pass; a failed check drops the value to null.
	                requestAccountId = checkAndGiveAccountId(parsedAccountId);                                 //entry
	            }
	        } else {
	            parsedAccountId = null;
	        }
	        Long parsedSiteId = getSiteIDFromMailWOBean(mspWOBean, parsedAccountId);          //site from input
	        if (parsedSiteId != null) {
	            if (isMSPRequesterLoggedIn) {                 
	                requestSiteId = parsedSiteId;                                                        //entry
	            } else {
	                requestSiteId = checkAndGiveSiteId(parsedSiteId);                                          //entry
	            }
	        }
	        // Runs only when neither an account nor a site survived. Outside the SCP license, the
	        // last resort is the sender's site together with the MSP organization account.
	        if (requestAccountId == null && requestSiteId == null) {
	            requestAccountId = getMailAddressBasedAccount(mspWOBean);               //entry
	            if (!ServiceDeskUtil.isSCPLicense() && requestAccountId == null) {
	                requestSiteId = ServiceDeskUtil.getInstance().getUserSite(userID);                     //entry
	                requestAccountId = AccountUtil.getInstance().getMSPOrganization();                              //entry
	            }
	        }
	    }
	    // Both raw keys are removed even when nothing was resolved, which leaves the bean with
	    // neither account nor site.
	    mspWOBean.remove("account");
	    mspWOBean.remove("site");
	    if(requestSiteId != null)
	    {
	       mspWOBean.setSiteID(requestSiteId);
	       if(requestAccountId == null)
	       {
	           // The account is derived from the site; for example, site 9 under account 5 sets
	           // account 5.
	           requestAccountId = AccountUtil.getInstance().getAccountForSite(requestSiteId);
	       }
	    }
	    if(requestAccountId != null)
	    {
	        mspWOBean.setAccountID(requestAccountId);
	        if(!ServiceDeskUtil.isSCPLicense() && requestSiteId == null)
	        {
	       	 // Outside the SCP license, an account with no site gets that account's default site.
	       	 requestSiteId = AccountUtil.getInstance().getDefaultSiteForAccount(requestAccountId); //entry for SDP
	       	 mspWOBean.setSiteID(requestSiteId);
	        }
	    }
	    if(logger.isLoggable(Level.FINE))
	    {
	       logger.log(Level.FINE, "Account and site set as {0} and {1}",new Object[]{mspWOBean.getAccountID(),mspWOBean.getSiteID()}); //NO i18N
	    }
	    // The temporary key is dropped so it does not remain in the bean handed to the base class.
	    mspWOBean.remove("mailAddressBasedAccount");
	}
	
	/*
	 * Method to return requester ID based on the user details available in mail content
	 */
	private Long getRequesterBasedOnMailContent(MSPWorkOrder mspWOBean)
	{
	 // The named requester is searched by name and email as a non-technician. Because the type is
	 // "requester", modifySearchUserMap may add an account filter, so a requester outside the
	 // parsed account does not resolve.
	 if(mspWOBean.has("requester") && mspWOBean.opt("requester")!=null)
	 {
	 JSONObject reqJson = mspWOBean.getJSONObject("requester");
     String reqName = reqJson.optString("name", null);
     String reqEmail = reqJson.optString("email_id", null);
     HashMap userMap = new HashMap();
     userMap.put("name",reqName);
     userMap.put("email",reqEmail);
     userMap.put("isTech",false);
     modifySearchUserMap(userMap, mspWOBean,"requester");
     Long requesterId = valiateAndGetUserId(userMap);
     return requesterId;
	 }
	 return null;
	}
	
	/*
	 * Method to check if user has permission to access the account
	 */
	private Long checkAndGiveAccountId(Long accountId) {
	    try{
	        if(accountId != null && !AccountUtil.getInstance().isUserPermittedForAccount(accountId,null)) {
	        	return null;
	        } else{
	        	return accountId;
	        }
	     }
	    catch(Exception e)
	    {
	     logger.log(Level.SEVERE, "Exception while trying to check user's permission for accountId:", e);
	    }
	    return null;
	}
	
	/*
	 * Method to check if user has permission to access the site
	 */
	private Long checkAndGiveSiteId(Long siteId)
	{
	    try{
	        // Same pattern as checkAndGiveAccountId; the permission check takes the site id as a
	        // string.
	        if(siteId != null && !ServiceDeskUtil.getInstance().isUserPermittedForSite(siteId.toString(),null))
	        {
	        	return null;
	        }
	        else{
	        	return siteId;
	        }
	     }
	    catch(Exception e)
	    {
	     logger.log(Level.SEVERE, "Exception while trying to check user's permission for siteId:", e);
	    }
	    return null;
	}
	
	@Override
	protected boolean checkTemplateAvailability(Long templateId, WorkOrder woBean) throws Exception
	{
		// The base check must pass first. The template is then accepted when its account list is
		// null or contains the request's account. A bean whose account cannot be resolved gets
		// false here.
		boolean templateAvailable = super.checkTemplateAvailability(templateId, woBean);
		if(templateAvailable)
		{
			Long accountId = getAccountIDFromMailWOBean(woBean);
			if(accountId != null)
			{
				ArrayList templateAccounts = MSPDeskUtil.getInstance().getAccountsForTemplate(templateId);
				if(templateAccounts == null || templateAccounts.contains(accountId))
				{
					return true;
				}
				logger.log(Level.INFO, "Given template ID is not applicable for the request's account");		/*NO I18N*/
				if(logger.isLoggable(Level.FINE))
				{
					logger.log(Level.FINE, "Template ID {0} not applicable for account {1}", new Object[]{templateId, accountId});		/*NO I18N*/
				}
			}
		}
		return false;
	}
	
	/**
	 * An account already on the bean means it is handled. Otherwise the To/Cc account is written
	 * to the bean before the checks below, and it stays there when they return false.
	 */
	protected boolean handledAccountForNormalMail(WorkOrder woBean, IncomingMail incomingMail)
	{
		MSPWorkOrder mspWOBean = (MSPWorkOrder) woBean;
		if(mspWOBean.getAccountID() != null)
		{
			return true;
		}
		Long accountIdFromMailAddress = getMailAddressBasedAccount(incomingMail);
		if(accountIdFromMailAddress != null)
		{
			mspWOBean.setAccountID(accountIdFromMailAddress);
			Long loggedInUserId = incomingMail.userId;
			Long requesterIdFromBean = woBean.getRequesterID();
			boolean raisingForSelf = false;
			// An unknown requester counts as raising for self.
			if(requesterIdFromBean == null || requesterIdFromBean.equals(loggedInUserId))
			{
				raisingForSelf = true;
			}
			try
			{
				// The request is not handled here when the account is the MSP organization, or
				// when a requester sender raises for someone else or is not an MSP requester.
				// Otherwise the account and its default site are set and true is returned.
				if((AccountUtil.getInstance().isMSPOrganization(accountIdFromMailAddress)) || ("Requester".equals(ServiceDeskUtil.getInstance().getUserType(loggedInUserId)) && (!raisingForSelf || !(MSPDeskUtil.getInstance().isMSPRequester(incomingMail.userId)))))
				{
					return false;
				}
				mspWOBean.setAccountID(accountIdFromMailAddress);
				mspWOBean.setSiteID(AccountUtil.getInstance().getDefaultSiteForAccount(accountIdFromMailAddress));			//Setting default site
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Exception while trying to get account from mail address",e);			/*NO I18N*/
				return false;
			}
			return true;
		}
		else
		{
			return false;
		}
	}
	
	private boolean isUserPermittedForAccount(Long user, Long account) throws Exception
	{
		// The check is plain membership in the user's account list.
		ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts(user);
		return userAccounts.contains(account);
	}

	@Override
	protected boolean compareRequesterSiteWithInputSite(Long userID, Long siteID) throws Exception 
	{
		// For MSP requesters with a given site, false is returned without the base comparison.
		if((siteID != null) && MSPDeskUtil.getInstance().isMSPRequester(userID))
		{
			return false;
		}
		return super.compareRequesterSiteWithInputSite(userID, siteID);
	}

	@Override
	protected Long getSiteFromGroup(Long groupID, WorkOrder woBean) throws Exception 
	{
		// Under the SCP license the group's site is used as is. Otherwise, when requesters may
		// cross accounts, a group with a site wins outright.
		Long groupSite = super.getSiteFromGroup(groupID, woBean);
		if(ServiceDeskUtil.isSCPLicense())
		{
			return groupSite;
		}
		boolean allowRequesterAcrossAccount = MSPDeskUtil.getInstance().allowRequesterAcrossAccount();
		if(allowRequesterAcrossAccount)
		{
			if(groupSite != null)
			{
				return groupSite;
			}
		}
		Long siteFromBean = woBean.getSiteID();
		Long requesterID = woBean.getRequesterID();
		// With no site on the bean, the site is looked up by name within the bean's account,
		// falling back to that account's default site.
		if(siteFromBean == null)
		{
			Long accountIDFromBean = getAccountIDFromMailWOBean(woBean);
			if(accountIDFromBean != null)
			{
				if(woBean.has("site") && !(JSONObject.NULL).equals(woBean.optJSONObject("site")))
				{
					JSONObject siteJSON = woBean.optJSONObject("site");
					if(siteJSON.has("name"))
					{
						String siteName = siteJSON.optString("name",null);		/*NO I18N*/
						if(siteName != null)
						{
							siteFromBean = AccountUtil.getInstance().getSiteId(accountIDFromBean, siteName);
						}
					}
				}
				if(siteFromBean == null)
				{
					siteFromBean = AccountUtil.getInstance().getDefaultSiteForAccount(accountIDFromBean);
				}
			}
		}
		if(allowRequesterAcrossAccount)
		{
			if(siteFromBean != null && (AdminOperationalUtil.getInstance().getReferedSiteID(siteFromBean, 4) == null))
			{
				return siteFromBean;
			}
			else
			{
				return groupSite;
			}
		}
		else
		{
			// Without cross-account requesters, the group site is kept when it equals the bean
			// site, shares its account, or belongs to an account the technician requester can
			// access. For example, bean site 9 (account 5), group site 12 (account 7) and a plain
			// requester lead to the group being removed and site 9 being returned.
			if(siteFromBean != null)
			{
				Long referSiteOfBeanSite = AdminOperationalUtil.getInstance().getReferedSiteID(siteFromBean, 4);
				if(groupSite == null)
				{
					if(referSiteOfBeanSite == null)
					{
						return siteFromBean;
					}
				}
				else
				{
					if(groupSite.equals(siteFromBean))
					{
						return groupSite;
					}
					Long accountOfBeanSite = AccountUtil.getInstance().getAccountForSite(siteFromBean);
					Long accountOfGroupSite = AccountUtil.getInstance().getAccountForSite(groupSite);
					if(accountOfBeanSite.equals(accountOfGroupSite))
					{
						return groupSite;
					}
					if("Technician".equals(ServiceDeskUtil.getInstance().getUserType(requesterID)) && AccountUtil.getInstance().getAllAccounts(requesterID).containsKey(accountOfGroupSite))
					{
						return groupSite;
					}
				}
			}
		}
		// Reaching here means the group's site was rejected, so the group is dropped from the
		// bean.
		woBean.remove("group");
		return siteFromBean;
	}
    public DataObject getWODOFromParentID(Long woId, IncomingMail incomingMail) throws Exception {
    	// The sender is matched to an existing user by their From address. A config value of
    	// "false" turns off every check below, and an unknown sender gets null.
    	String fromAddress = incomingMail.getFromAddress();
		Long userid = MailAPI.getInstance().getExistingUserId(fromAddress);
    	ArrayList accountsList = new ArrayList();
    	String secureReqtDetails = GlobalConfigUtil.getInstance().getGlobalConfigValue("SecureRequestDetails","EMAIL_PROCESSING");
    	logger.log(Level.INFO,"SecureRequestDetails GC value={0}",secureReqtDetails);		/*NO I18N*/
    	logger.log(Level.INFO,"User Id = {0}",userid);		/*NO I18N*/
    	if("false".equals(secureReqtDetails))				/*NO I18N*/
    	{
    		return super.getWODOFromParentID(woId);   		
    	}   	
    	if(userid != null)
    	{
    		// Users who already have access to the request get full details.
    		if(WorkOrderUtil.getInstance().checkUserAccessPersmission(woId, null, null, userid, true) != null)		//user can view details of requests he has access permission to.
        	{
        		return super.getWODOFromParentID(woId);
        	}
        	boolean isTech = "Technician".equals(ServiceDeskUtil.getInstance().getUserType(userid));		/*NO I18N*/
        	if(isTech)
        	{
        		String secureReqtDetailsForTech = GlobalConfigUtil.getInstance().getGlobalConfigValue("SecureRequestDetailsForTech","EMAIL_PROCESSING");
        		
        		// The SCP license or "AllTechnicians" opens access to every technician.
        		// "accountBased" collects the technician's accounts and switches to the account
        		// check below.
        		if(ServiceDeskUtil.isSCPLicense() || ("AllTechnicians".equals(secureReqtDetailsForTech)))					/*NO I18N*/
            	{ 
            	return super.getWODOFromParentID(woId);
            	}
        		logger.log(Level.INFO,"SecureRequestDetailsForTech GC value={0}",secureReqtDetailsForTech);		/*NO I18N*/
        		if("accountBased".equals(secureReqtDetailsForTech))								/*NO I18N*/
        		{
        			accountsList.addAll(AccountUtil.getInstance().getUserAccounts(userid));
        			secureReqtDetails = "accountBased";
        		}
        		else				//technician based
        		{
        			ArrayList<String> techMailids = new ArrayList<String>(Arrays.asList(secureReqtDetailsForTech.split(",")));			/*NO I18N*/
        			if(techMailids.contains(fromAddress))
        			{
        				return super.getWODOFromParentID(woId);
        			}
        		}
        	}
        	
        	// Applies both to a global "accountBased" setting and to the technician case switched
        	// above. The sender's requester account is added to the list, and a request with no
        	// account is refused.
        	if("accountBased".equals(secureReqtDetails))										/*NO I18N*/
        	{
        		Long woAccount = MSPDeskUtil.getInstance().getWOAccountId(woId);
        		logger.log(Level.INFO,"Workorder Account={0}",woAccount);		/*NO I18N*/
        		accountsList.add(AccountUtil.getInstance().getRequesterAccount(userid));
        		return (woAccount==null || !(accountsList.contains(woAccount)))? null : super.getWODOFromParentID(woId);
        	}
    	}
    	return null;
    }
    
    public void setRequestAccountReason(JSONObject requestAccountReason)
    {
    	// Stores a copy via a string round trip, so later changes to the caller's object do not
    	// affect the stored reason.
    	this.requestAccountReason = new JSONObject(requestAccountReason.toString());
    }
    
    public JSONObject getRequestAccountReason()
    {
    	// Returns a copy and clears the field, so each recorded reason is read at most once; null
    	// when nothing is recorded.
    	if(requestAccountReason != null)
    	{
    		JSONObject accountReason = new JSONObject(requestAccountReason.toString());
        	requestAccountReason = null;
        	return accountReason;
    	}
    	return requestAccountReason;
    }
    
    public void validateOtherFields(WorkOrder woBean, String operation, String woIDStr, ArrayList toFill, JSONObject templateFields) throws Exception
  	{
    	// Only asset validation happens here; the other arguments are not used by this override.
    	MSPWorkOrderAPIUtil.getInstance().validateAsset(woBean, toFill, templateFields);
  	}
    
  //getUserSql for site/account based requester
    @Override
    protected SelectQuery getUserSQL(HashMap userMap) throws Exception {
        // Extra criteria are added on top of the base user query.
        SelectQuery sq = super.getUserSQL(userMap);
        Criteria c1 = sq.getCriteria();
        Boolean isRequester = true;	//flag variable check whether we are getting user or technician
        Vector<Long> loggedInUserSiteMappingCache = null;
        Long[] loggedInUserSiteMappingCacheArray = null;
        Long userID = null;
        Long reqID = null;
        // "requesterid" must hold a numeric String. The logged-in technician's site mappings are
        // fetched for the restricted-access filters. A requester id that belongs to a technician
        // switches the query to the technician joins.
        if(userMap.containsKey("requesterid")) {
			userID = ServiceDeskUtil.getInstance().getUserId();
			if((ServiceDeskUtil.getInstance().getUserType(userID)).equals("Technician")) {
				loggedInUserSiteMappingCache = ServiceDeskUtil.getInstance().getUserSiteMappingCache(userID);
				loggedInUserSiteMappingCacheArray = loggedInUserSiteMappingCache.toArray(new Long[loggedInUserSiteMappingCache.size()]);
			}
			reqID = Long.parseLong((String)userMap.get("requesterid"));
			if(("Technician").equals(ServiceDeskUtil.getInstance().getUserType(reqID))) {
				isRequester = false;
			}
			else {
				if(ServiceDeskUtil.getInstance().isSiteEnabled())
                {
                        // A site of -1 is logged as a missing user. In that case canAdd is set on
                        // the map and null is returned in place of a query.
                        if(ServiceDeskUtil.getInstance().getUserSite(reqID).equals(-1L))
                        {
        					logger.log(Level.INFO,"user with this requesterid does not exist..");
                        	userMap.put("canAdd", "Invalid RequesterID");
        					return null;
                        }
                }
			}
			c1=c1.and(new Criteria(Column.getColumn("SDUser", "USERID"), reqID, 0));	/*NO I18N*/
        }
        if(isRequester) { //if we are getting user
        	if(ServiceDeskUtil.isSCPLicense())	
        	{
        		// Under the SCP license the account filter applies only without "requesterid". An
        		// id of 0 becomes null, matching users with no account.
        		if((!userMap.containsKey("requesterid")) && userMap.get(ACCOUNTID) != null)
        		{
        			sq.addJoin(new Join("AaaUser", "RequesterAccountMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, 2)); /*NO I18N*/
		    		Long accountId = (Long) userMap.get(ACCOUNTID);
		    		if (accountId == 0) {
					accountId = null;
		    		}
        			c1=c1.and(new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), accountId, 0));	/*NO I18N*/
        		}
        	}
        	else if(userMap.get(SITEID) != null || userMap.get(ACCOUNTID) != null)
        	{
        		sq.addJoin(new Join("AaaUser", "UserDepartment", new String[]{"USER_ID"}, new String[]{"USERID"}, 2)); /*NO I18N*/
        		sq.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, 2)); /*NO I18N*/

        		// The site filter is skipped when a specific requester id is given, since the user
        		// id already pins the row.
        		if(userMap.get(SITEID)!= null && !userMap.containsKey("requesterid")) {
	        		c1=c1.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), userMap.get(SITEID), 0)); /*NO I18N*/
        		}
        		if(userMap.get(ACCOUNTID) != null )
        		{
	        		sq.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, 2)); /*NO I18N*/
	        		sq.addJoin(new Join("AccountSiteMapping", "AccountDefinition", new String[]{"ACCOUNTID"}, new String[]{"ORG_ID"}, 2)); /*NO I18N*/
	   	        	c1=c1.and(new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), userMap.get(ACCOUNTID), 0));	/*NO I18N*/
	   	        	// Technicians with restricted access see only requesters on sites mapped to
	   	        	// them.
	   	        	if(userID != null && (ServiceDeskUtil.getInstance().getUserType(userID)).equals("Technician") && ServiceDeskUtil.getInstance().isRestrictedAccess()) {
	   	        		c1=c1.and(new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), loggedInUserSiteMappingCacheArray, 8));	/*NO I18N*/
	   	        	}				
        		}
        	}
        } else { //if we are getting technician
        	// Technicians are matched through their site mappings to the account, which is
        	// compared in string form.
        	sq.addJoin(new Join("AaaUser", "UserSiteMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, 2)); /*NO I18N*/
        	sq.addJoin(new Join("UserSiteMapping", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, 2)); /*NO I18N*/
        	if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
        		c1=c1.and(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), loggedInUserSiteMappingCacheArray, 8));	/*NO I18N*/
        	}
        	c1=c1.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), userMap.get(ACCOUNTID).toString(), 0, false)); /*NO I18N*/
        }
        sq.setCriteria(c1);
        logger.log(Level.FINE,"sql = {0} ",RelationalAPI.getInstance().getSelectSQL(sq));		/*NO I18N*/
        return sq;
    }
    
}
