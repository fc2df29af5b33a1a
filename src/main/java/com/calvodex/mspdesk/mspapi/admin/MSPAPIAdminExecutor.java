/*
 * Handles the admin part of the API: accounts, sites, technician groups, technicians, requesters,
 * category models, CTI calls, maps settings, product registration, and the table-backed lists and
 * details read from a properties file. The constructor fills moduleTableDetails from that file,
 * and performOperation relies on that map for its generic branch. A request first picks a JSON or
 * XML helper from the format, checks the caller against the account and site named in the payload,
 * and resolves the submodule from the first URL token and the operation from the operation name
 * and tokens. It then switches on the submodule; write operations run the payload through
 * setAccountDetailsinForm or setUserDetailsinForm before calling the account or CMDB utilities.
 * Any exception ends up wrapped in a new SDPAPIException that carries the operation name.
 */
package com.calvodex.mspdesk.mspapi.admin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPAGMappingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.AccountDefForm;
import com.adventnet.servicedesk.setup.form.MSPRequesterDefForm;
import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.TreeNode;
import com.calvodex.mspdesk.mspapi.util.AccountBasedMap;
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIFormatUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIJSONUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIXMLUtil;
import com.calvodex.mspdesk.mspapi.util.MSPSDPAPIConstants;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.executor.SDPAPIModuleExecutor;
import com.calvodex.servicedesk.telephony.TelephonyListener;
import com.calvodex.servicedesk.telephony.TelephonyListenerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Executes the admin module operations of the API.
 * The executor identifies the requested operation and hands its processing to the corresponding utility classes.
 */
public class MSPAPIAdminExecutor extends SDPAPIModuleExecutor {
	
	/**
	 * The module table map is loaded here, once per executor instance, after the superclass has
	 * stored the operation name and technician id. performOperation's generic branch reads that
	 * map.
	 */
	public MSPAPIAdminExecutor(String operationName, Long technicianID) {
		super(operationName, technicianID);
		loadAPIAdminModules();
	}

	/**
	 * Only a String payload is used; any other inputData type leaves input null for every helper
	 * call below. The result is a rendered success or failure object, or null when no case returns
	 * or sets one. Every exception, SDPAPIException included, is caught by the outer handler and
	 * rethrown as a new SDPAPIException.
	 */
	public Object performOperation(Object inputData, ArrayList<String> urlTokenList, String format) throws com.calvodex.servicedesk.sdpapi.SDPAPIException, Exception {
        try {
        	// Fetched before dispatch because the category, subcategory and item lookups in the
        	// generic branch build their account scope criteria through it.
        	MSPAGMappingUtil mspCategoryUtil = MSPAGMappingUtil.getInstance("category");
        	String input = null;
        	if(inputData instanceof String){
        		input = (String) inputData;	
        	}
        	
        	MSPAPIFormatUtil apiUtil = null;
        	// Any format other than exactly "json", null included, selects the XML helper.
        	if("json".equals(format)){
        		apiUtil = MSPAPIJSONUtil.getInstance();
        	}
        	else{
        		apiUtil = MSPAPIXMLUtil.getInstance();	
        	}
        	
        	Long userId = HdServiceDeskUtil.getInstance().getUserId();
        	// The account and site ids come from the payload, not the URL, and later branches
        	// reuse them: the site list, the requester list, the category model and the scope
        	// criteria.
        	String accountId = apiUtil.getAccountId(input);
			String siteId = apiUtil.getSiteId(input);
			// An empty account id or "0" skips the check and stands for no particular account. A
			// non-numeric id throws NumberFormatException, which the outer handler reports.
			if(accountId != null && accountId.length() > 0 && !"0".equals(accountId)){
				Long lAccountId = Long.parseLong(accountId);
				if(!AccountUtil.getInstance().getUserAccounts(userId).contains(lAccountId)){
					throw new SDPAPIException("You do not have permission for this account");
				}
			}
			if(siteId != null && siteId.length() > 0){
				Long lSiteId = Long.parseLong(siteId);
				// Site ids of zero or less are not checked against the user's sites. Example:
				// siteId "5" is rejected unless 5 is a key of getUserSites(userId).
				if(lSiteId > 0 && !HdServiceDeskUtil.getInstance().getUserSites(userId).containsKey(lSiteId)){
					throw new SDPAPIException("You do not have permission for this site");
				} 
			}
        	
			MSPSDPAPIConstants.AdminModules submodule = null;
			MSPSDPAPIConstants.Operation operation = null;
			try {
				// The first URL token must equal an enum constant's toString exactly, including
				// case. Example: "account" selects AdminModules.account, but "Account" matches
				// nothing.
				String submoduleStr = (String)urlTokenList.get(0);
				for(MSPSDPAPIConstants.AdminModules smodule: MSPSDPAPIConstants.AdminModules.values()) {
					if(submoduleStr.equals(smodule.toString())) {
						submodule = smodule;
						break;
					}
				}
				if(submodule == null) {
					MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Submodule "+ submoduleStr +" is not supported");
				}
			}
			catch (IndexOutOfBoundsException iob) {
				MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Submodule not specified");
			}
			operation = MSPAPIUtil.getInstance().getOperation(operationName, urlTokenList);
			// Built for every request, but only the account POST and PUT branches fill and use it.
			AccountDefForm accountForm = AccountUtil.getInstance().getAccountDefForm();
			Object o =null;
			switch(submodule){
			case account :
			{
				switch(operation) {

				case LIST : 
				// Within account LIST the number of tokens picks the call: one token ("account")
				// lists accounts, and three tokens ("account", id, "activecontract") return that
				// account's active contract.
				switch (urlTokenList.size()) {
			
				case 1 : 
				{
					// Without q, every account is listed. With q, paging uses from and limit,
					// which default to 0 and 20; q="abc" alone returns at most 20 matches starting
					// at offset 0.
					String queryStr = apiUtil.getElementValue("q", input,false,null);
					if ( queryStr == null)
					{		
						Vector allAccounts = MSPAPIAdminUtil.getInstance().getAccountDetailsInVector(true);
						return apiUtil.renderSuccessMessage(allAccounts, "details", "List of accounts", operation.toString());
					}	
					else
					{	
						int from = Integer.parseInt(apiUtil.getElementValue("from",input,false,"0"));
						int limit = Integer.parseInt(apiUtil.getElementValue("limit",input,false,"20"));	
						Vector allAccounts = MSPAPIAdminUtil.getInstance().getAccountDetailsInVector(queryStr,from,limit,true);
						return apiUtil.renderSuccessMessage(allAccounts, "details", "List of accounts", operation.toString());
					}
				}
				case 3:{
					try{
						// The third token must be exactly "activecontract". A non-numeric second
						// token lands in the NumberFormatException handler and is reported as an
						// unsupported operation.
						if(urlTokenList.get(2).equals("activecontract")){
							Long contractAccountId = Long.parseLong(urlTokenList.get(1));
							// Two checks must both pass: the global permission to view billing
							// contracts, and permission on this particular account.
							if(MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract() && AccountUtil.getInstance().isUserPermittedForAccount(contractAccountId, null, false))
								return getActiveContractDetails(contractAccountId, apiUtil);
							else
								MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "User does not have permission to view Active contracts");
							return null;
						}
						else
						{
							MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Operation "+ operation +" is not supported.");
							return null;
						}
					}catch(NumberFormatException nf){
						MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Operation "+ operation +" is not supported.");
						return null;
					}

				}
				default : 
				{
					MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Operation "+ operation +" is not supported.");
					return null;
				}
				}


				case GET : 
				{
					// Needs exactly two tokens, "account" and the id. The account must be a key of
					// the caller's getAllAccounts map.
					checkTokenCount(urlTokenList, 2, operation.toString());
					try {
						Long accId = Long.parseLong( urlTokenList.get(1));
						Map userAccount = AccountUtil.getInstance().getAllAccounts(ServiceDeskUtil.getInstance().getUserId());
						if(!userAccount.containsKey(accId))
						{
							throw new Exception("Either the user does not have permission to that site or no such site exists");
						}
						HashMap hm =MSPAPIAdminUtil.getInstance().getAccountDetailsInMap(accId,true);
						return apiUtil.renderHashMap(hm, "Account details listed successfully","details","null");
					}
					catch(NumberFormatException nf) {
						MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE,"Invalid operation");
						return null;
					} 
					catch (Exception e) {
						MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE,"Account is not Permitted");
						return null;
					}
				}
				case POST:
				{
					// The form is filled outside the try, so payload errors, which arrive as
					// RuntimeException, skip the local "Invalid operation" handler and reach the
					// outer handler.
					setAccountDetailsinForm(input,accountForm,apiUtil);
					Long accId;
					try {
						accId = AccountUtil.getInstance().accountCIAddition(accountForm);
						HashMap hm =MSPAPIAdminUtil.getInstance().getAccountDetailsInMap(accId,true);
						// The reply carries only the "Account Details" sub-map of the reloaded
						// account, keyed by the id that accountCIAddition returned.
						return apiUtil.renderSuccessMessage((HashMap)hm.get("Account Details"),"details","Account details  added successfully for id "+accId,"Account:"+accId);
					}
					catch (Exception e) {
						MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE,"Invalid operation");   
						return null;
					}
				}

				case PUT:
				{
					// The token count is checked and the form filled before the id is parsed. A
					// non-numeric id therefore fails outside the local try and is reported by the
					// outer handler.
					checkTokenCount(urlTokenList,2,operation.toString());
					setAccountDetailsinForm(input,accountForm,apiUtil);
					Long updateaccid = Long.parseLong(urlTokenList.get(1));
					try{
						Map userAccount = AccountUtil.getInstance().getAllAccounts(ServiceDeskUtil.getInstance().getUserId());
						if(!userAccount.containsKey(updateaccid))
						{
							throw new Exception("Either the user does not have permission to that site or no such site exists");
						}
						// The id that accountCIUpdation returns replaces the URL id, and the
						// reload and reply messages use it.
						updateaccid = AccountUtil.getInstance().accountCIUpdation(accountForm,updateaccid); 
						HashMap hm =MSPAPIAdminUtil.getInstance().getAccountDetailsInMap(updateaccid,true);
						return apiUtil.renderSuccessMessage((HashMap)hm.get("Account Details"),"details","Account details  updated successfully for id "+updateaccid,"Account:"+updateaccid);
					}
					catch (Exception e) {
						MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE,"Invalid operation");
						return null;
					}

				}
				case DELETE : 
				{
					try{
						checkTokenCount(urlTokenList,2,operation.toString());
						Long deleteAccountid= Long.parseLong(urlTokenList.get(1));
						// Deletion needs both the DeleteAccounts role and permission on the
						// account. Without them the reply is still a success-shaped message, but
						// its text is the "sdp.api.unauthorized" resource string, so callers must
						// read the message.
						if(ServiceDeskUtil.getInstance().isUserContainsRole("DeleteAccounts",userId) && AccountUtil.getInstance().isUserPermittedForAccount(deleteAccountid, null))
						{
							AccountUtil.getInstance().deleteAccountDependencies(deleteAccountid);
							return apiUtil.renderSuccessMessage(new String[0],new String[0],"details","Account deleted successfully for id "+deleteAccountid,"Account:"+deleteAccountid);
						}
						else
						{
							return apiUtil.renderSuccessMessage(new String[0],new String[0],"details",ResourcesUtil.getInstance().getResourceBundle().getString("sdp.api.unauthorized"),"Account:"+deleteAccountid);
						}
					}
					catch (Exception e) 
					{
						MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE,"Invalid operation--"+e.getMessage());
						return null;
					}
				}	
				}
				break;
			}

			case site :
			{
				switch(operation) {

				case LIST :
				{
					checkTokenCount(urlTokenList, 1, operation.toString());
					// Sites are listed for the payload's account and filtered by the caller's user
					// id, then rendered as id and name pairs under "site".
					AccountBasedMap sitesMap = MSPAPIAdminUtil.getInstance().getSitesForAccount(new Long(accountId),userId);
					o = apiUtil.renderOutputAsIDName(operationName, sitesMap, "site", "List of sites");
				}
				break;

				}
				break;
			}

			case techgroup :
			{ 
				// Technician groups, technicians, groups, category models and the generic table
				// branch all require isUserPermitted for the caller.
				if(!MSPAPIAdminUtil.getInstance().isUserPermitted(userId)) {
					throw new SDPAPIException(INVALID_OPERATION);
				}
				switch(operation) {
				case LIST : 
				{
					checkTokenCount(urlTokenList, 1, operation.toString());
					// The site comes from the payload again here rather than from the siteId
					// variable resolved earlier.
					Map siteQueues = MSPAPIAdminUtil.getInstance().getQueues(new Long(apiUtil.getSiteId(input)));
					o = apiUtil.renderOutputAsIDName(operationName, siteQueues, "group", "List of technician groups");
				}
				}
				break;

			}
			case technician :
			{
				if(!MSPAPIAdminUtil.getInstance().isUserPermitted(userId)) {
					throw new SDPAPIException(INVALID_OPERATION);
				}
				switch(operation) {
				case LIST : 
				{
					checkTokenCount(urlTokenList, 1, operation.toString());
					Map techList = null;
					String groupId = apiUtil.getElementValue("groupid", input,false,null);
					String groupName = apiUtil.getElementValue("groupname", input,false,null);
					// A group name is turned into a queue id only when groupid is missing and a
					// site is known. When both are given, groupid wins.
					if(groupId == null && groupName != null && siteId != null ) {
						groupId = QueueUtil.getInstance().getQueueID(groupName, new Long(siteId));
					}
					ArrayList technicians = MSPAPIAdminUtil.getInstance().getTechnicians(groupId , siteId , accountId);
					String[] tableName = new String[]{"technicianid","name","email","dept","costperhour"};
					return apiUtil.renderSuccessMessage(technicians, "details", "Technicians listed successfully", "Technician Details");
				}
				}
				break;
			}

			case requester : 
			{
				switch(operation) {
				case LIST : 
				{
					checkTokenCount(urlTokenList, 1, operation.toString());
					String searchString  = apiUtil.getElementValue("searchstring", input,false,null);
					// A missing site becomes "0" and a missing noOfRows becomes "-1" before both
					// are parsed as numbers for getRequesters.
					if(siteId == null)
					{
						siteId = "0";
					}
					String noOfRows = apiUtil.getElementValue("noOfRows",input,false,null);
					if(noOfRows==null){
						noOfRows = "-1";
					}
					ArrayList requesters = MSPAPIAdminUtil.getInstance().getRequesters(searchString,new Long(accountId),new Long(siteId),Integer.parseInt(noOfRows));
					String[] tableName = new String[]{"requesterid","name","emailid","department","site","account","isvipuser","empId","jobtitle","landline","mobile","loginName","domainName"};
					return apiUtil.renderSuccessMessage(requesters,"details", "Requesters listed successfully", "Requester Details");
				}
				case GET:
				{
					checkTokenCount(urlTokenList,2,operation.toString());
					Long requesterId = new Long(urlTokenList.get(1));
					Map userAccount = AccountUtil.getInstance().getAllAccounts(ServiceDeskUtil.getInstance().getUserId());
					// The account lookup receives a criterion on SDUser STATUS with the value
					// UNAPPROVED. The requester's resulting account must be one of the caller's
					// accounts.
					Criteria crit = new Criteria(Column.getColumn("SDUser", "STATUS"),"UNAPPROVED",1);
					Long reqAccId=AccountUtil.getInstance().getRequesterAccount(requesterId,crit);
					if(!userAccount.containsKey(reqAccId))
					{
						throw new Exception("The user does not have permission to that site");
					}
					ArrayList requesters=MSPAPIAdminUtil.getInstance().getRequester(requesterId);
					return apiUtil.renderSuccessMessage(requesters, "details", "Requester details listed successfully", "Requester Details");
				}
				case POST:
				{
					MSPRequesterDefForm userForm = new MSPRequesterDefForm();
					// The form is filled first so that the site taken from the payload can be
					// checked against the caller's sites before anything is added.
					setUserDetailsinForm(input,userForm,apiUtil);
					checkSitePermission(userForm.getSite(), userId);
					try
					{
						// The requester is created as a CI. Its new id is read from the AaaUser
						// USER_ID column of the returned DataObject.
						DataObject userDO=MSPCMDBUtil.getInstance().handleAddCI(userForm);
						Long requesterId=(Long)userDO.getFirstValue("AaaUser","USER_ID");
						HashMap hm =MSPAPIAdminUtil.getInstance().getRequesterDetailsInMap(userDO,true);
                        return apiUtil.renderSuccessMessage((HashMap)hm.get("Requester Details"),"details","Requester details  added successfully for id "+requesterId,"Requester:");
					}
					catch (Exception e) {
						MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE,"Invalid operation",e);
					}
				}	
				case PUT:
				{
					// Two tokens update the requester's details, and three tokens block or unblock
					// it. The account permission check below runs for both before the size is
					// examined.
					int size = urlTokenList.size();
					Long requesterId = Long.parseLong(urlTokenList.get(1));
					Map userAccount = AccountUtil.getInstance().getAllAccounts(ServiceDeskUtil.getInstance().getUserId());
					Long reqAccId = AccountUtil.getInstance().getRequesterAccount(requesterId);
					if(!userAccount.containsKey(reqAccId))
					{
						throw new Exception("The user does not have permission to that site");
					}
					switch(size){
					case 2:{
						// The CI id, user id and current site are set before the payload is
						// parsed. setUserDetailsinForm needs the user id for the reporting-to
						// lookup when the operation is not POST, and a payload without siteid
						// keeps the existing site.
						MSPRequesterDefForm userForm = new MSPRequesterDefForm();
						Long ciId = CMDBUtil.getInstance().getCIIDForUser(requesterId);
						userForm.setCiId(""+ciId);
						userForm.setUserID(requesterId.toString());
						Long reqSite=ServiceDeskUtil.getInstance().getRequesterSite(requesterId);
						userForm.setSite(Long.toString(reqSite));
						setUserDetailsinForm(input,userForm,apiUtil);
						// Site permission is checked only when the payload moves the requester to
						// a different site; keeping the current site skips the check.
						if(!Long.toString(reqSite).equals(userForm.getSite())){
							checkSitePermission(userForm.getSite(), userId);
						}
						try 
						{
							DataObject updtDO=MSPCMDBUtil.getInstance().updateCIDetails(userForm);
							HashMap hm = MSPAPIAdminUtil.getInstance().getRequesterDetailsInMap(updtDO,true);
							return apiUtil.renderSuccessMessage((HashMap)hm.get("Requester Details"),"details","Requester details  updated successfully for id "+requesterId,"Requester:");
						}
						catch (Exception e) {
							MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE,"Invalid operation",e);
							return null;
						}
					}
					case 3:
					{
						try {
							// Blocking and unblocking require SDAdmin, SDAccountAdmin or
							// SDSiteAdmin. Without one of them an exception is thrown, and the
							// local handler reports it.
							if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")){
								boolean blockReq = checkBlockRequesters(input,apiUtil);
								HashMap hm = new HashMap();
								hm.put("RequesterID",Long.toString(requesterId));
								if(blockReq){
									MSPUserAdminUtil.getInstance().blockUserDetails(requesterId,"SdUser");
									hm.put("STATUS", "Blocked");
								} else{
									MSPUserAdminUtil.getInstance().unBlockRequesters(requesterId);
									hm.put("STATUS", "Active");
								}
								// The rendered result is kept in o; the break leaves the size
								// switch and then the requester case, and o is returned at the
								// end.
								o = apiUtil.renderSuccessMessage(hm, "details", "Requester updated successfully for RequesterId "+requesterId, "Requester:");
							} else{
								throw new Exception("The user does not have sufficient priviledge to perform this operation");
							}
						}catch (Exception e) {
							MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE,"Exception occurred while updating requester",e);
							return null;
						}
						break;
					}
					default:
						MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Operation "+ operation +" is not supported.");
						return null;
					}
				}
				}
				break;
			}

			case group :
			{
				if(!MSPAPIAdminUtil.getInstance().isUserPermitted(userId)) {
					throw new SDPAPIException(INVALID_OPERATION);
				}
				switch(operation) {
				case LIST : 
				{
					// Exactly two tokens are required, and the second must be "technician". The
					// group-technician list is then scoped by the payload's site and account.
					checkTokenCount(urlTokenList, 2, operation.toString());
					if(!urlTokenList.get(1).equals("technician")) {
						MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Operation "+ operation +" is not supported");
					}
					ArrayList groupTechs = MSPAPIAdminUtil.getInstance().getGroupTechniciansDS(siteId, accountId);
					o = apiUtil.renderGroupTechs(groupTechs);
				}
				}
				break;
			}

			case categorymodel : 
			{
				if(!MSPAPIAdminUtil.getInstance().isUserPermitted(userId)) {
					throw new SDPAPIException(INVALID_OPERATION);
				}
				switch(operation) {
				case LIST : 
				{
					checkTokenCount(urlTokenList, 1, operation.toString());
					TreeNode csiModel = MSPAPIAdminUtil.getInstance().getCSIModel(new Long(accountId));
					// The labels name the tree levels from the root down. JSON uses the plural
					// forms, so a JSON reply nests "categories", then "subcategories", then
					// "items".
					String[] levelLabels = new String[] { "details","category", "subcategory", "item" };
					if(format.equals("json")){
						levelLabels = new String[] { "details","categories", "subcategories", "items" };
					}
					o = apiUtil.renderTree(csiModel,levelLabels,"Categories model displayed successfully",operationName);
				}
				}
				break;
			}
			case cti:
				switch(operation){
					case POST :
						// Both call events require SDAdmin. When CTI is disabled the reply is
						// still a success-shaped message whose text says the integration is
						// unavailable, and no listener is called.
						if(!HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
							throw new SDPAPIException("User doesn't have enough privilege");
						}
						String message = "CTI Integration is unavailable";
						if(HdServiceDeskUtil.getInstance().isCTIEnabled()){
							// caller and callee are read with the flag set to true, which the
							// other optional reads in this method leave false.
							String caller = apiUtil.getElementValue("caller", input, true, null);
							String callee = apiUtil.getElementValue("callee", input, true, null);
							TelephonyListener t = TelephonyListenerImpl.getInstance();
							t.incomingCall(caller, callee);
							message = "Call made";
						}
						return apiUtil.renderSuccessMessage(new String[0], new String[0], "CTI", message, "POST");
					case DELETE :
						if(!HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
							throw new SDPAPIException("User doesn't have enough privilege");
						}
						message = "CTI Integration is unavailable";
						if(HdServiceDeskUtil.getInstance().isCTIEnabled()){
							String caller = apiUtil.getElementValue("caller", input, true, null);
							String callee = apiUtil.getElementValue("callee", input, true, null);
							TelephonyListener t = TelephonyListenerImpl.getInstance();
							t.callHungUp(caller, callee);
							message = "Call Dropped";
						}
						return apiUtil.renderSuccessMessage(new String[0], new String[0], "CTI", message, "DELETE");
					default:
						throw new SDPAPIException(INVALID_OPERATION);
				}
				
			case maps:
				switch(operation){
					case LIST:
						String isMapsEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("Enabled", "Maps");
						// A missing Maps setting, or a caller whose user type is "Requester",
						// reports "false" whatever the stored value.
						if(isMapsEnabled == null || "Requester".equals(ServiceDeskUtil.getInstance().getUserType(userId))){
							isMapsEnabled = "false"; 
						}
						return apiUtil.renderSuccessMessage(new String[]{isMapsEnabled}, new String[]{"Enabled"}, "Maps", "Maps data fetched successfully", "MAPS");
					default :
						return null;
				}
			case registerproduct:
				switch(operation){
				case POST:
					  // Requires SDAdmin. Both outcomes of registerProduct are returned as
					  // success-shaped messages, so only the message text tells them apart.
					  if(!HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
							throw new SDPAPIException("User doesn't have enough privilege");
						  }					
                       String productName = apiUtil.getElementValue("productname", input, true, null);
                       boolean isregistered = MSPAPIAdminUtil.getInstance().registerProduct(productName);
                       if(isregistered){
                          return apiUtil.renderSuccessMessage(new String[0], new String[0], "Register Product", "Product Registered successfully", "REGISTER");
                       }   else {
                          return apiUtil.renderSuccessMessage(new String[0], new String[0], "Register Product", "Product Registration failed", "REGISTER");
                       }
				default: 
				        return null;
				}
			default : 
			{
				if(!MSPAPIAdminUtil.getInstance().isUserPermitted(userId)) {
					throw new SDPAPIException(INVALID_OPERATION);
				}
				// Any submodule without its own case is served from its properties entry. The
				// table's first configured column acts as the id column for GET.
				ModuleTable tableDetails = (ModuleTable)moduleTableDetails.get(submodule.toString());
				String tableName = tableDetails.getTableName();
				String[] columns = tableDetails.getColumns();

				SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));


				String strSubmodule = submodule.toString();
				switch(operation) {
					case LIST : 
					{
						checkTokenCount(urlTokenList, 1, operation.toString());
						
						// LIST selects exactly the configured columns. Category, subcategory and
						// item lists then add joins, columns and account scope.
						for( int i=0; i<columns.length; i++) {
							query.addSelectColumn(Column.getColumn(tableName,columns[i]));
						}
						if("category".equals(strSubmodule)){
							// When accountId is "0", null is passed in place of an account array.
							Criteria accountCriteria = mspCategoryUtil.getTemplateScopeCriteria((!"0".equals(accountId))? new String[]{accountId} : null);
							query.setCriteria(accountCriteria);
						}
						else if("subcategory".equals(strSubmodule)){
							String categoryId = apiUtil.getElementValue("categoryid", input);
							String categoryName = apiUtil.getElementValue("categoryname", input);
							Criteria criteria = null;
							// Without a category id or name, a specific account is required, and
							// the scope is limited to that account.
							if(categoryId == null && categoryName == null){
								if(accountId == null || "0".equals(accountId)){
									throw new SDPAPIException("Error when performing "+operationName+": categoryid, categoryname or accountname is mandatory");
								}
								query.addJoin(new Join("SubCategoryDefinition", "CategoryDefinition", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, 2));
								query.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
								criteria = mspCategoryUtil.mergeTemplateScopeCriteria(criteria, new String[]{accountId});
							}
							else{
								// categoryid takes precedence over categoryname when both are
								// present. With no specific account, the scope falls back to every
								// account of the caller.
								if(categoryId != null){
									criteria = new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"), categoryId, 0);
								}
								else{
									criteria = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), categoryName, 0);
								}
								query.addJoin(new Join("SubCategoryDefinition", "CategoryDefinition", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, 2));
								query.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
								criteria = mspCategoryUtil.mergeTemplateScopeCriteria(criteria, (!"0".equals(accountId))? new String[]{accountId} : AccountUtil.getInstance().getUserAccounts(userId).toArray());
							}
							query.setCriteria(criteria);
						}
						else if("item".equals(strSubmodule)){
							String subcategoryId = apiUtil.getElementValue("subcategoryid", input);
							// Without a subcategory id, a specific account is required. Both joins
							// are always added so that the scope criteria can reach
							// CategoryDefinition.
							if(subcategoryId == null && "0".equals(accountId)){
								throw new SDPAPIException("Error when performing "+operationName+": Either accountname or subcategoryid is mandatory");
							}
							Criteria criteria = null;
							query.addJoin(new Join("ItemDefinition", "SubCategoryDefinition", new String[]{"SUBCATEGORYID"}, new String[]{"SUBCATEGORYID"}, 2));
							query.addJoin(new Join("SubCategoryDefinition", "CategoryDefinition", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, 2));
							query.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
							query.addSelectColumn(Column.getColumn("SubCategoryDefinition", "CATEGORYID"));
							query.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
							if(subcategoryId != null){
								criteria = new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"), subcategoryId, 0);
							}
							criteria = mspCategoryUtil.mergeTemplateScopeCriteria(criteria, (!"0".equals(accountId))? new String[]{accountId} : AccountUtil.getInstance().getUserAccounts(userId).toArray());
							query.setCriteria(criteria);
						}
						// The generated SQL is logged at FINE, which helps when checking the joins
						// and scope added above.
						logger.log(Level.FINE, "Item list query is: {0}", RelationalAPI.getInstance().getSelectSQL(query));
						DataObject moduleData = DataAccessUtil.getInstance().get(query);
						o = apiUtil.renderDataObjectAsList(submodule.toString(), moduleData, tableName, query.getSelectColumns(), operation.toString());
						break;
					}
					case GET :{
						checkTokenCount(urlTokenList, 2, operation.toString());
						String itemId = (String) urlTokenList.get(1);	
						query.addSelectColumn(Column.getColumn(tableName, "*"));
						// The URL id is compared with the first configured column. Example: with
						// columns [CATEGORYID, CATEGORYNAME] and URL "category/7", rows with
						// CATEGORYID 7 are selected.
						Criteria criteria = new Criteria(Column.getColumn(tableName, columns[0]), itemId, 0);
						if("category".equals(strSubmodule) || "subcategory".equals(strSubmodule) || "item".equals(strSubmodule)){
							if("item".equals(strSubmodule)){
								query.addJoin(new Join("ItemDefinition", "SubCategoryDefinition", new String[]{"SUBCATEGORYID"}, new String[]{"SUBCATEGORYID"}, 2));
								query.addSelectColumn(Column.getColumn("ItemDefinition", "SUBCATEGORYID"));
								query.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
							}
							if("subcategory".equals(strSubmodule) || "item".equals(strSubmodule)){
								query.addJoin(new Join("SubCategoryDefinition", "CategoryDefinition", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, 2));
								query.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
								query.addSelectColumn(Column.getColumn("SubCategoryDefinition", "CATEGORYID"));
							}
							query.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
							// Only category, subcategory and item details are limited to the
							// account scope; other table-backed modules filter by id alone.
							criteria = mspCategoryUtil.mergeTemplateScopeCriteria(criteria, (!"0".equals(accountId))? new String[]{accountId} : null);
						}
						query.setCriteria(criteria);
						logger.log(Level.FINE, "Item details query is: {0}", RelationalAPI.getInstance().getSelectSQL(query));
						DataObject moduleData = DataAccessUtil.getInstance().get(query);
						o =  apiUtil.renderDataObjectDetails(submodule.toString(), moduleData, tableName, operation.toString());
					}
				}
				break;
			}
			}
			// Branches that break instead of returning hand their result through o. It stays null
			// when no inner case matched.
			return o;
        } catch(Exception e) {
        	// The original exception is logged with its stack, and only its message is passed on
        	// in the new SDPAPIException.
        	logger.log(Level.SEVERE, "Error when performing "+operationName, e);
        	throw new SDPAPIException("Error when performing - " + operationName + " - " + e.getMessage());
        }
	}
	
	/**
	 * Any failure is returned as a rendered failure message instead of being thrown. The column
	 * names must follow the order of values in each row of data.
	 */
	private Object getActiveContractDetails(Long contractAccountId, MSPAPIFormatUtil apiUtil){
		try{
			ArrayList data = MSPAPIAdminUtil.getInstance().getActiveContractDetails(contractAccountId, bnd);
			String[] columnNames = {"contractstartdate", "contractexpirydate", "consumedunits", "remainingallowance", "units", "contractid", "contractname", "defaultcontract"};
			return apiUtil.renderTable(columnNames, data, "Active contract", "GET");
		}
		catch(Exception e){
			return apiUtil.renderFailureMessage("Contract details could not be retrieved for this account", "GET");
		}
	}
	
	/**
	 * An empty result, or one without an AaaContactInfo table, yields a failure message instead of
	 * an exception.
	 */
	private Object getAccountDetails(Long accountId, Long userId, MSPAPIFormatUtil apiUtil) throws Exception {
		DataObject data = MSPAPIAdminUtil.getInstance().getAccountContactDetails(accountId, userId);
		if(!data.isEmpty() && data.containsTable("AaaContactInfo")){
			return apiUtil.renderDataObjectDetails("Account detail", data, "AaaContactInfo", "GET");
		}
		else{
			return apiUtil.renderFailureMessage("Invalid accountId specified", "GET");
		}
	}

	/**
	 * Loads the table details of the admin modules from the AdminModules.properties configuration file
	 * and stores them as module name to ModuleTable pairs.
	 */
	private void loadAPIAdminModules(){
		FileInputStream fipStream = null;
		try{
			// The file path is the configuration directory, then "api", then
			// "AdminModules.properties", joined with the platform separator.
			StringBuilder filePath  = new StringBuilder(SDDataManager.getInstance().getConfDir());
			filePath.append(File.separator);
			filePath.append("api");
			filePath.append(File.separator);
			filePath.append("AdminModules.properties");
			fipStream = new FileInputStream(filePath.toString());
			Properties adminModules = new Properties();
			adminModules.load(fipStream);
			// The map is created only after the file has loaded. If opening or reading fails, the
			// error is printed and moduleTableDetails stays null.
			moduleTableDetails = new HashMap();
			for (Enumeration keys = adminModules.propertyNames(); keys.hasMoreElements();) {
				String key = (String)keys.nextElement();
				String value = (String)adminModules.get(key);
				moduleTableDetails.put(key, new ModuleTable(value));
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			// The stream is closed in finally whether or not loading succeeded. A failure to close
			// is logged and does not propagate.
			if(fipStream != null){
				try{
					fipStream.close();
				}
				catch(Exception e){
					logger.log(Level.SEVERE, "Exception when trying to close file input stream for admin modules", e);
				}
			}
		}
	}
	
	/**
	 * Holds a table name and its columns, parsed from a comma separated value.
	 * The first value is the table name, the remaining values are the columns in the defined order.
	 * The first column is used as the id column. Values are trimmed and empty or "null" columns are skipped.
	 */
	private class ModuleTable{
		public ModuleTable(String tableNameColumnsCSV){
			// Example: "ItemDefinition, ITEMID, ITEMNAME, null" gives the table "ItemDefinition"
			// and the columns [ITEMID, ITEMNAME]; the "null" entry and any blank entries are
			// dropped.
			String[] valuesArr = tableNameColumnsCSV.split(",");
			// Seeding a one-slot array lets toArray reuse it when at most one column survives.
			// With no columns the result is a one-element array holding null, not an empty array.
			columns = new String[1];
			ArrayList<String> columnsList = new ArrayList<String>(); 
			tableName = valuesArr[0].trim();
			for(int i=1 ;i<valuesArr.length; i++){
				String tempColumn = valuesArr[i].trim();
				if(tempColumn.length() >0 && !"null".equals(tempColumn)){
					columnsList.add(tempColumn);
				}
			}
			columns = columnsList.toArray(columns);
		}
		
		public String getTableName(){
			return this.tableName;
		}
		
		public String[] getColumns(){
			return this.columns;
		}
		
		/**
		 * Example: table "T" with columns [A, B] prints as "T[[A, B]]", because Arrays.toString
		 * adds its own brackets.
		 */
		public String toString(){
			StringBuffer buffer = new StringBuffer(tableName);
			buffer.append("[");
			buffer.append(Arrays.toString(columns));
			buffer.append("]");
			return buffer.toString();
		}
		
		private String tableName = null;
		private String[] columns = null;
	}
	
	/**
	 * Uses the same rule as the payload site check in performOperation: null, empty or
	 * non-positive ids pass, and a non-numeric id throws NumberFormatException.
	 */
	private void checkSitePermission(String site, Long userId) throws Exception {
		if(site != null && site.length() > 0){
			Long lSiteId = Long.parseLong(site);
			if(lSiteId > 0 && !HdServiceDeskUtil.getInstance().getUserSites(userId).containsKey(lSiteId)){
				throw new SDPAPIException("You do not have permission for this site");
			}
		}
	}
	
	/**
	 * The count must match exactly; extra tokens fail just as missing ones do.
	 */
	private void checkTokenCount(ArrayList urlTokenList, int count, String operation) throws Exception {
		if(urlTokenList.size() != count) {
			MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Operation "+ operation+" is not supported.");
		}
	}
	
	private HashMap getCIAttributes(int ciTypeId) {
		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("Attributes"));
        sql.addSelectColumn(Column.getColumn("Attributes","*"));
		return null;
	}
	
	private static Logger logger = Logger.getLogger(MSPAPIAdminExecutor.class.getName());
	/**
	 * Keys are submodule names from the properties file, and values are ModuleTable entries. It
	 * stays null when loading fails.
	 */
	private HashMap moduleTableDetails = null;
	private static final String INVALID_OPERATION = "Invalid Operation";
	
	/**
	 * Copies the payload's "details" element into the account form. weburl is preferred over
	 * web_url, and enabled is true only for "true" in any case. The CI type is the edited Account
	 * type, and a business impact name is turned into its IMPACTID. Any failure is printed and
	 * rethrown as a RuntimeException.
	 */
	private void setAccountDetailsinForm(String input,AccountDefForm accountForm,MSPAPIFormatUtil apiUtil){
		try{
			Properties props = apiUtil.getElementAsProperties(input,"details");
			HashMap dataMap = new HashMap();
			
			String script_pattern=".*</{0,1}script.*";
	        String accName = props.getProperty("accountname");
	        // The name is lowercased and matched against the whole pattern. "My<SCRIPT>x" becomes
	        // "my<script>x", which matches and is rejected.
	        if(accName != null && accName.toLowerCase().matches(script_pattern)){
	        	throw new Exception("Script tags found in the input data might XSS vulnerability");
	        }
	        
	        
			accountForm.setAccountName(props.getProperty("accountname"));
			accountForm.setCiName(props.getProperty("accountname"));
			accountForm.setLoginWebURL(props.getProperty("loginweburl"));
			accountForm.setLoginURL(props.getProperty("loginurl"));
			accountForm.setDescription(props.getProperty("description"));
			accountForm.setDoorNumber(props.getProperty("doornumber"));
			accountForm.setStreet(props.getProperty("street"));
			accountForm.setCity(props.getProperty("city"));
			accountForm.setLandmark(props.getProperty("landmark"));
			accountForm.setPostalCode(props.getProperty("postalcode"));
			accountForm.setState(props.getProperty("state"));
			accountForm.setCountry(props.getProperty("country"));
			accountForm.setOrganizationEmail(props.getProperty("emailid"));
			accountForm.setOrganizationPhone(props.getProperty("landline"));
			accountForm.setOrganizationFax(props.getProperty("fax"));
			if(props.getProperty("weburl")!=null){
				accountForm.setOrganizationUrl(props.getProperty("weburl"));
			}
			else{
				accountForm.setOrganizationUrl(props.getProperty("web_url"));
			}
			accountForm.setSupportMailAddress(props.getProperty("supportmailaddress"));
			accountForm.setSenderName(props.getProperty("sendername"));
			accountForm.setAdvisory(props.getProperty("advisory"));
			accountForm.setEnabled(Boolean.valueOf(props.getProperty("enabled")));
			if(props.getProperty("advisoryid")!=null){
				// advisoryid is parsed only when present, and a non-numeric value fails the whole
				// form fill.
				accountForm.setAdvisoryId(Long.parseLong(props.getProperty("advisoryid")));
			}
			MSPCMDBUtil cmdbUtil = MSPCMDBUtil.getInstance();
        	String ciTypeId = (cmdbUtil.getCITypeId(cmdbUtil.getEditedCIType("Account"))).toString();
        	accountForm.setCiTypeId(ciTypeId);
        	// The CI attribute map is taken from the same properties, using the CI type id set
        	// just above. The impact id and the CI name are then added to it.
        	dataMap = (HashMap)MSPCMDBUtil.getInstance().getAttributeDataMap(props,new Long(ciTypeId));
			
        	String bussImpact = props.getProperty("businessimpact");
			if(bussImpact != null){
				Criteria crit= new Criteria(Column.getColumn("ImpactDefinition", "NAME"),bussImpact,0,false);
				Long impactId = (Long)DBUtilities.getInstance().getResultObject("ImpactDefinition",crit,"IMPACTID");
				dataMap.put("CI_BaseElement_IMPACTID",impactId.toString());
			}
			dataMap.put("CI_CI_CINAME", props.getProperty("accountname"));
			accountForm.setAllCIDataHash(dataMap);
			if(props.getProperty("domainname")!=null)
			{
				ArrayList domains = null ;
				String val = props.getProperty("domainname");
				// Only a bracketed list is split, on commas without trimming: "[a.com,b.com]"
				// gives ["a.com", "b.com"], while "[a, b]" gives "a" and " b". Any other value
				// leaves domains null.
				if(val !=null && !val.isEmpty() && val.startsWith("[") &&val.endsWith("]")){
					val = val.substring(1,val.length() -1);
					domains = new ArrayList(Arrays.asList(val.split(",")));
				}
				accountForm.setDomainNames(domains);
			}

		}
		catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	/**
	 * Copies the payload's "details" element into the requester form. When name is absent, the
	 * full name is assembled from the first, middle and last names. A reporting-to first name is
	 * resolved to a user id, and a department name to its id within the form's site. Failures are
	 * printed and rethrown as a RuntimeException.
	 */
	private void setUserDetailsinForm(String input, MSPRequesterDefForm userForm, MSPAPIFormatUtil apiUtil){
		try{
			Properties props = apiUtil.getElementAsProperties(input,"details");
			userForm.setEmployeeID(props.getProperty("empid"));
			String name = props.getProperty("name");
			userForm.setFirstName(props.getProperty("first name"));
			userForm.setMiddleName(props.getProperty("middle name"));
			userForm.setLastName(props.getProperty("last name"));
			
			// The parts are joined with single spaces in the order first, middle, last. Example:
			// first "Ann" and last "Lee" give "Ann Lee". The keys are tested with containsKey, so
			// a present but empty part still adds a separator.
			if(name == null) {
				StringBuilder fullName = new StringBuilder();
				if(props.containsKey("first name")) {
					String fname = props.getProperty("first name");
					fullName.append(fname);
				}
				if(props.containsKey("middle name")) {
					String mname = props.getProperty("middle name");
					if(fullName.length() != 0) {
						fullName.append(" ");
					}
					fullName.append(mname);
				}
				if( props.containsKey("last name")) {
					String lname = props.getProperty("last name");
					if(fullName.length() != 0) {
						fullName.append(" ");
					}
					fullName.append(lname);
				}
				name = fullName.toString();
			}
			userForm.setFullName(name);
			userForm.setCiName(name);
			userForm.setDescription(props.getProperty("description"));

			userForm.setJobTitle(props.getProperty("jobtitle"));
			userForm.setReportingTo(props.getProperty("reportingto"));
			
			String reportingToId = props.getProperty("reportingto");
			// Empty values and "-" are passed through unchanged. Any other value is treated as a
			// first name and looked up among users whose department site maps to the requester's
			// account.
			if(reportingToId!=null&&(!reportingToId.equals(""))&&(!reportingToId.equals("-")))
			{
				SelectQuery reporting_to_query = new SelectQueryImpl(Table.getTable("AaaUser"));
				reporting_to_query.addJoin(new Join("AaaUser","UserDepartment",new String[]{"USER_ID"},new String[]{"USERID"},2));
				reporting_to_query.addJoin(new Join("UserDepartment","DepartmentDefinition",new String[]{"DEPTID"},new String[]{"DEPTID"},2));
				reporting_to_query.addJoin(new Join("DepartmentDefinition","AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},2));
				Criteria reporting_to_crit = null;
				Long reqAccId=null;
				// On POST the account comes from the payload. Otherwise it comes from the
				// requester's current account, which needs the user id that the PUT branch sets
				// before calling this method.
				if(operationName.equals("POST")){
					
					reqAccId = Long.parseLong(apiUtil.getAccountId(input));
				}else{
					reqAccId = AccountUtil.getInstance().getRequesterAccount(Long.parseLong(userForm.getUserID()));
				}
				
				reporting_to_crit = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"),reqAccId,0);								
				reporting_to_crit = reporting_to_crit.and(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), reportingToId, 0));
				// For non-POST calls the lookup also gets a USER_ID criterion on the requester
				// being edited.
				if(!operationName.equals("POST")){
					reporting_to_crit = reporting_to_crit.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), Long.parseLong(userForm.getUserID()), 1));
				}
				reporting_to_query.setCriteria(reporting_to_crit);
				reporting_to_query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
				DataObject dataObject = DataAccessUtil.getInstance().get(reporting_to_query);
				if(!dataObject.containsTable("AaaUser")){
					throw new Exception("Invalid username in the reporting to field");
				}
				// Only a single row's USER_ID is used, even if several users in the account share
				// that first name.
				Row reporting_to_row = dataObject.getRow("AaaUser");
				reportingToId = String.valueOf(reporting_to_row.get("USER_ID"));
				
				
			}
			userForm.setReportingToid(reportingToId);
			userForm.setCost(props.getProperty("costperhour"));
			userForm.setEmail(props.getProperty("emailid"));
			userForm.setPhone(props.getProperty("landline"));
			userForm.setMobile(props.getProperty("mobile"));
			userForm.setIsVipUser(Boolean.valueOf(props.getProperty("isvipuser")));
			userForm.setUserDomain(props.getProperty("domainname"));
			userForm.setUserName(props.getProperty("loginname"));
			userForm.setUserPwd(props.getProperty("userpassword"));
			userForm.setCanApproveSR(Boolean.valueOf(props.getProperty("service request approver")));
			userForm.setApproveLimit(props.getProperty("approvelimitvalue"));
			String siteIdString = null;
			Long siteId = null;
			if(props.getProperty("siteid")!=null){
				siteIdString = props.getProperty("siteid");
				userForm.setSite(siteIdString);
			}
			// The department is resolved within the form's site, so it needs either a siteid in
			// the payload or the site that the PUT branch sets beforehand.
			if(props.getProperty("department")!=null && userForm.getSite()!=null){
				siteId = Long.parseLong(userForm.getSite());
				Criteria crit2=new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"),props.getProperty("department"),0);
				crit2 = crit2.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, 0));
				String deptId = DBUtilities.getInstance().getResultObject("DepartmentDefinition",crit2,"DEPTID").toString();
				userForm.setDeptName(deptId);
			}
			userForm.setIsFromAPI(true);
			MSPCMDBUtil cmdbUtil = MSPCMDBUtil.getInstance();
        	String ciTypeId = (cmdbUtil.getCITypeId(cmdbUtil.getEditedCIType("Requester"))).toString();
			userForm.setCiTypeId(ciTypeId);
			HashMap dataMap = (HashMap)MSPCMDBUtil.getInstance().getAttributeDataMap(props,new Long(ciTypeId));
			String bussImpact = props.getProperty("businessimpact");
			if(bussImpact != null){
				Criteria crit= new Criteria(Column.getColumn("ImpactDefinition", "NAME"),bussImpact,0,false);
				Long impactId = (Long)DBUtilities.getInstance().getResultObject("ImpactDefinition",crit,"IMPACTID");
				dataMap.put("CI_BaseElement_IMPACTID",impactId.toString());
			}
			dataMap.put("CI_CI_CINAME",name);
			userForm.setAllCIDataHash(dataMap);
		}
		catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	/**
	 * Returns true only when "blockrequester" equals "true" in any case. Any other value gives
	 * false, and so does any exception, which is printed. The caller then unblocks the requester.
	 */
	private boolean checkBlockRequesters(String input,MSPAPIFormatUtil apiUtil){
		boolean blockReq = false;
		try{
			Properties props = apiUtil.getElementAsProperties(input,"details");
			String blockRequester = props.getProperty("blockrequester");
			if(blockRequester.equalsIgnoreCase("true")){
				blockReq = true;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return blockReq;
	}
}
