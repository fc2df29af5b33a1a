/*
 * Extends the request notification util with MSP behaviour. It supplies a lazily built singleton
 * and reshapes the dollar-variable maps offered to notification templates: it adds account fields,
 * tailors job sheet fields and drops site fields. Before template substitution, it loads account
 * data into the work order bean when a template uses account variables. It keeps one
 * MSPNotificationTransientObject per API request. It also marks requester account validation to be
 * skipped for non-technicians on an MSP licence.
 */
package com.calvodex.sdpod.v3api.notification.request;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.notification.MSPNotificationTransientObject;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;

import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPRequestNotificationAPIUtil extends RequestNotificationAPIUtil 
{
	private static Logger logger = Logger.getLogger(MSPRequestNotificationAPIUtil.class.getName());
	
	/**
	 * The holder class is initialised on the first call, so the instance is built then.
	 */
	public static MSPRequestNotificationAPIUtil getInstance() { return ObjectHolder.instance;}

	
		 private static class ObjectHolder {
			 public static MSPRequestNotificationAPIUtil instance = null;
			 static
	         {
	            try
	            {
			       ServiceDeskUtil.getInstance();
			       // Prefers the class registered under REQUESTNOTIFICAIONAPI_UTIL and falls back
			       // to a plain instance when none is returned. An exception is only logged,
			       // leaving instance null.
			       ObjectHolder.instance = (MSPRequestNotificationAPIUtil) ServiceDeskUtil.getUtilClassInstance("REQUESTNOTIFICAIONAPI_UTIL", null);
			       if(ObjectHolder.instance == null)
			       {
			          ObjectHolder.instance = new MSPRequestNotificationAPIUtil();
			       }
	            }
	            catch(Exception e)
				{
					logger.log(Level.SEVERE, "Unable to instantiate class for MSPRequestNotificationAPIUtil:", e);
				}
	        }
		}
		
		/**
		 * Edits the given map in place and returns the same map.
		 */
		protected HashMap addOrRemoveMSPSpecificDollarVariables(HashMap map,String notifType,ResourceBundle bnd)
		{
			if (!map.isEmpty()){
				boolean addAccount=false;
				// Account fields are added only for a non-empty map that is not a job sheet and
				// holds ${site.name} or $TaskId.
				if((!"JobSheetRequestFields".equals(notifType)) && ((map.containsKey("${site.name}") || map.containsKey("$TaskId")))) {
					addAccount=true;
				}
				if(addAccount){	
					map.put("${account.name}", bnd.getString("sdp.msp.common.account"));
					try {
				     	// A failure here is logged. The map keeps the account name label added
				     	// above.
				     	AccountAPIUtil.getInstance().includeAccountFieldsInMap(bnd, map,true,true);
					}catch(Exception e) {
						logger.log(Level.SEVERE,"Unable to add account fields in dollar variable msp :",e);
					}
				}
				
			}
			
			// Site variables are removed for SCP licences and for job sheets
			boolean removeSiteVariables = ServiceDeskUtil.isSCPLicense();
			
			// Jobsheet Notification has limited list of fields unlike other APIs
			if("JobSheetRequestFields".equals(notifType))
			{
				// Job sheets gain signoff, notes and worklog labels, then lose requester,
				// technician and attachment keys.
				map.put("$Signoff", bnd.getString("msp.common.signoff"));
				map.put("$SignedBy", bnd.getString("msp.common.signedby"));
				map.put("$Notes", bnd.getString("sdp.change.submission.notes"));
				map.put("$WorkLog",bnd.getString("sdp.common.worklog"));	
				map.put("$TotalWorkLogTime",bnd.getString("sdp.app.worklog.totaltime"));
				map.put("$TotalWorkLogCost",bnd.getString("sdp.common.totalcost"));
				// Remove unwanted fields in Notification_Fields
				map.remove("${technician.name}");
				map.remove("${requester.name}");
				map.remove("${requester.first_name}");
				map.remove("${requester.last_name}");
				map.remove("${requester.middle_name}");
				map.remove("${requester.email_id}");
				map.remove("<a href='$RequesterMail'>${requester.email_id}</a>");
				map.remove("${requester.mobile}");
				map.remove("${requester.phone}");
				map.remove("${requester.department.name}");
				map.remove("$description.attachments");
				map.remove("$resolution.attachments");
				// Job sheets drop site variables regardless of licence.
				removeSiteVariables = true;
			}
			
			// Runs after the account step, so ${site.name} can trigger account fields and still be
			// removed. This happens on an SCP licence, for example.
			if(removeSiteVariables)
			{
				map.remove("${site.postal_code}");
				map.remove("${site.city}");
				map.remove("${siteAddress}");
				map.remove("${site.description}");
				map.remove("${site.name}");
			}
			return map;
		}
		
		 public void getReplacedDollarContent(String description,String subject,WorkOrder woBean,JSONObject resultJson,String templateType,NotificationBean notifyBean, String mode) throws Exception{
			// Account data is loaded only when the description or subject references an ${account.
			// variable.
			if(description.contains("${account.") || subject.contains("${account.")){
				AccountAPIUtil.getInstance().includeAccountDataInBean(woBean, true);
			}
			// The parent then performs the actual substitution with the enriched bean.
			super.getReplacedDollarContent(description, subject, woBean, resultJson, templateType, notifyBean, mode);
		}	
		public static MSPNotificationTransientObject getMSPNotificationTransientObject(APIRequest apiRequest){
			MSPNotificationTransientObject notifyTrans = new MSPNotificationTransientObject();
			// With a null request, each call returns a new unattached object. Otherwise the object
			// is cached on the request so later calls share it.
			if(apiRequest != null)
		{
			notifyTrans =(MSPNotificationTransientObject) apiRequest.getTransientValue("mspnotification_transient_object");
			if(notifyTrans == null)
				{
					notifyTrans = new MSPNotificationTransientObject();
					apiRequest.setTransientValue("mspnotification_transient_object", notifyTrans);
				}
			}
			return notifyTrans;
		}	
		protected HashMap getTransientMapForSenderDetails() throws Exception{
			// Non-technician users on an MSP licence skip requester account validation
			HashMap transMap = new HashMap();
			// Other users get an empty map.
			if(ServiceDeskUtil.isMSPLicense() && !ServiceDeskUtil.getInstance().isTechnician()){
				transMap.put("skipAccountValidationForRequester", true);
			}
			return transMap;
		}
	
}
