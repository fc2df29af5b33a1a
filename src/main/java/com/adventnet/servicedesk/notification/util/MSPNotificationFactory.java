/*
 * Extends the notification factory for multi-account use. It adds account joins to contract
 * queries and removes blocked recipients from To and CC. It also replaces account dollar variables
 * in mail text and template content, and returns no address for unapproved users. For non-SCP
 * licenses, sendMail swaps the thread's account entry to the account owning the outgoing mail
 * server during the send and restores the original map afterwards. One shared instance is created
 * lazily through getInstance.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
import com.adventnet.servicedesk.util.NotificationUtilInterface;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPNotificationFactory extends NotificationFactory {
	/**
	 * Stays null until the first getInstance call creates it. Later calls return the same object.
	 */
	private static MSPNotificationFactory mspNotificationFactory = null;
	private Logger logger = Logger.getLogger(MSPNotificationFactory.class.getName());
	protected MSPNotificationFactory() throws Exception{
		logger.log(Level.INFO," MSPNotificationFactory private constructor ");
	}
    
    public static MSPNotificationFactory getInstance() throws Exception{
        if (mspNotificationFactory == null) {
            mspNotificationFactory = new MSPNotificationFactory();
        }
        return mspNotificationFactory;
    }
   
    public SelectQueryImpl getSelectQuery(String moduleName, Object id){
    	
        SelectQueryImpl sq = super.getSelectQuery(moduleName , id);
        // Only Contract queries with a non-null id gain the account joins. Every other module gets
        // the superclass query unchanged.
        if (moduleName.equals("Contract") && id!= null){
        	// Links each contract to its account mapping row by CONTRACTID.
        	Join j6 =new Join("MaintenanceContract","ContractAccountMapping",new String[]{"CONTRACTID"},new String[]{"CONTRACTID"},1);
       		sq.addJoin(j6);
       		// ContractAccountMapping.ACCOUNTID matches AccountDefinition.ORG_ID, the same column
       		// getNotificationContent later reads as the account id.
       		Join j7 =new Join("ContractAccountMapping","AccountDefinition",new String[]{"ACCOUNTID"},new String[]{"ORG_ID"},1);
       		sq.addJoin(j7);
       		// Selecting all AccountDefinition columns puts that table into the query result.
       		sq.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
        }

        return sq;
    }
	
    public String sendMailNotification ( String sender , String toAddress , String title , String description , String ccAddress , String bccAddress , String contentType , String[] fileAttachments , Long userId , Long queueId , String inReplyTo , String reportTitle , String module , Long moduleId , boolean sendPartial ) throws ServiceDeskException
    {
        // Any exception here is logged and the mail is still sent with whatever values were
        // already changed. For example, if filtering succeeded but title replacement failed, the
        // filtered addresses and the replaced description are used with the original title.
        try {
            /* Implemented to support Request Blocking
             * If users in the To and CC are blocked, removing their EmailId from notification to suppress their notifications */
            HashMap<String,Object> mailAddress = new HashMap<String,Object>();
            // Only non-null addresses go into the map, so a null To or CC stays null.
            if(toAddress != null)
                mailAddress.put("TO", toAddress);
            if(ccAddress != null)
                mailAddress.put("CC", ccAddress);
            // The returned map replaces the input map. An address whose key is missing from the
            // result keeps its original value.
            mailAddress = MSPUserAdminUtil.getInstance().getNonBlockedEmailIdsOnly(mailAddress);
            if(mailAddress.containsKey("TO"))
                toAddress = (String) mailAddress.get("TO");
            if(mailAddress.containsKey("CC"))
                ccAddress = (String) mailAddress.get("CC");
            // Replacement here is keyed by module name and module id, unlike
            // getNotificationContent, which uses a resolved account id.
            description = AccountAPIUtil.getInstance().replaceAccountDollarVariables(description, module, moduleId );
            title = AccountAPIUtil.getInstance().replaceAccountDollarVariables(title, module, moduleId);
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE," Exception while checking blocking requesters' mailIDs. ", ex);
        }
        return super.sendMailNotification ( sender , toAddress , title , description , ccAddress , bccAddress , contentType , fileAttachments , userId , queueId , inReplyTo , reportTitle , module , moduleId , sendPartial );
    }
    /**
     * to add dollar properies replacement, overrided this method
     */
    protected NotificationUtilInterface getHDNotificationUtilInstance()
            throws Exception {
        // The class is loaded by name and a new instance is created on every call.
        return (NotificationUtilInterface) Class.forName("com.adventnet.servicedesk.helpdesk.util.MSPHdNotificationUtil").newInstance();

    }
	public String[] getNotificationContent(String templateName, DataObject dObj) throws Exception{
		String[] notificationContent = super.getNotificationContent(templateName , dObj);
		String subject = notificationContent[0];
    	String description = notificationContent[1];
		// The account is resolved from the first table present, in this order:
		// AccountDefinition.ORG_ID directly, then the PurchaseRequest's site mapped to its
		// account, then the PurchaseOrder id mapped to its account.
		Long accId = null;
    	if(dObj.containsTable("AccountDefinition"))
    	{
    		accId = (Long)dObj.getFirstValue("AccountDefinition", "ORG_ID");
    	}
       else if(dObj.containsTable("PurchaseRequest")) {
        	Long siteID  = (Long)dObj.getFirstValue("PurchaseRequest", "SITEID");
        	accId = AccountUtil.getInstance().getAccountForSite(siteID);
        }
        else if(dObj.containsTable("PurchaseOrder")) {
        	Long poID  = (Long)dObj.getFirstValue("PurchaseOrder", "PURCHASEORDERID");
        	accId = MSPDeskUtil.getInstance().getPOAccountId(poID);
        }
		// With no account found, the template subject and description are returned exactly as the
		// superclass produced them.
		if(accId != null)
		{
			subject  = AccountAPIUtil.getInstance().replaceAccountDollarVariables(subject, accId, false);
    		description = AccountAPIUtil.getInstance().replaceAccountDollarVariables(description, accId, true);
			notificationContent[0] = subject;
			notificationContent[1] = description;
		}
		return notificationContent;
	}
    /**
     * overriding for support turning off notification for unapproved requesters
     * @param userID
     * @param type
     * @throws ServiceDeskException, Exception 
     */
    public String getNotifyToAddress(Long userID, String type) throws ServiceDeskException, Exception
    {
        DataObject userDO =  ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
        // A cached user whose SDUser STATUS is "UNAPPROVED" gets a null address, which turns their
        // notification off. All other users go through the superclass.
        if(userDO.containsTable("SDUser") && "UNAPPROVED".equals((String)userDO.getFirstValue("SDUser", "STATUS"))){
            return null;
        }
        return super.getNotifyToAddress(userID, type);
    }
    @Override
    public String sendMail(OutgoingMail mail)  throws ServiceDeskException{
    	// Under an SCP license the mail is sent without touching the thread's account entry.
    	if(ServiceDeskUtil.isSCPLicense()) {
	    	return super.sendMail(mail);
	    }else{
	    	String returnValue=null;
	    	HashMap mspThreadLocal = null;
	    	try{
	    		mspThreadLocal=MSPThreadLocal.get();
	    		// The account is derived from the mail's queue, recipients and user.
	    		Long mailServerAccountId=MSPDeskUtil.getInstance().getAccountIdOfOutgoingServer(mail.queueId,mail.toAddress, mail.ccAddress, mail.userId);
	    		HashMap accMap = new HashMap();
	    		// A null account id is stored as a null value under key "1" rather than being left
	    		// out.
	    		accMap.put("1", (mailServerAccountId != null)? mailServerAccountId.toString(): mailServerAccountId);
	    		// A fresh map replaces the thread's map, so only key "1" is present while the mail
	    		// is sent.
	    		MSPThreadLocal.set(accMap);
	    		returnValue=super.sendMail(mail);
	    	}catch(ServiceDeskException ex){
	    		throw ex;
	    	}catch(Exception ex){
	    		ex.printStackTrace();
	    		ServiceDeskException sde =  new ServiceDeskException("Exception while sending mail",ex);
				sde.setErrorCode(18009);
				throw sde; 
	    	}finally{
	    		// Runs on success and on failure, putting the caller's original map object back on
	    		// the thread.
	    		MSPThreadLocal.set(mspThreadLocal);
	    	}
			return returnValue;
		}
    }
}
