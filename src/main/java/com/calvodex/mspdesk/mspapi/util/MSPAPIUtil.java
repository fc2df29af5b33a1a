/*
 * Extends the shared API helper with multi-account logic and is used as a lazily created
 * singleton. The login method resolves or creates a technician or mobile key and loads the user's
 * default helpdesk and roles. It then returns a JSON reply that lists the permitted accounts, the
 * support email and a maps flag. The authenticateTech override runs the parent check first and
 * then fills the MSPThreadLocal map, whose numbered string keys other helpers read. Smaller
 * helpers build site-to-account maps, turn stored attachment paths into absolute paths, read XML
 * files under the conf api folder, format byte sizes and map operation names to GET or LIST.
 */
package com.calvodex.mspdesk.mspapi.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MSPMailUtilities;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.utils.MobileAuthKeyUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MSPAPIUtil extends SDPAPIUtil{
	
	/**
	 * Filled once in the static block, and only under an SCP license; otherwise it stays empty.
	 */
	public static ArrayList supportedSDPOperations = new ArrayList();
	
	static 
	{
		if(ServiceDeskUtil.isSCPLicense())
		{
			supportedSDPOperations.add("GET_REQUEST_FIELDS");
		}
	}
	 
	 /**
	  * Created on the first getInstance call; synchronization there ensures only one instance is
	  * built.
	  */
	 private static MSPAPIUtil apiUtil = null;
		
	 private static Logger logger = Logger.getLogger(MSPAPIUtil.class.getName());
	 
	 public static final String ARRAY_SEPARATOR = "##------##";
	 
	 /**
	  * Protected, so subclasses can extend it while other callers go through getInstance.
	  */
	 protected MSPAPIUtil(){}
	    
	 public synchronized static MSPAPIUtil getInstance()
	 {
			if(apiUtil == null)
			{
				apiUtil = new MSPAPIUtil();
			}
			return apiUtil;
	 }
	 
	 /**
	  * Returns the JSON auth reply when format is "json", and a plain failure message when login
	  * cannot complete. It returns null for any other format or when building the JSON fails. Any
	  * exception is caught and turned into "Login Failed. " plus its message.
	  */
	 public String authenticateUserAndPopulateRoles(String userName, String format, String requestFrom, String domainName,HttpServletRequest request)
	 {
		 try
		 {
			 boolean isKeyGenerated = false;
			 boolean isAPITesting = "APITesting".equals(requestFrom);
			 boolean isFromMobileApp= "sdpmobilenative".equals(requestFrom);
			 String technicianKey = null;
			 String unEncryptedTechnicianKey = null;
			 DataObject technicianKeyLoginInfoFromUserName = null;
			 // The mobile app does not look up a key by user name; its key comes from
			 // MobileAuthKeyUtil further down.
			 if (!"sdpmobilenative".equals(requestFrom)) {
				 technicianKeyLoginInfoFromUserName = TechnicianKeyUtil.getInstance().getTechnicianKeyLoginInfoFromUserName(userName, domainName);
			}
			 HashMap technicianDetails = null;
			 Long userId = -1L;
			 ArrayList userRoles = null;
			 String isMapsEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("Enabled", "Maps");			 
			 // A missing Maps setting is treated as disabled.
			 if(isMapsEnabled == null)
			 {
				 isMapsEnabled = "false";
			 }
			 // For a mobile login with no key yet, the user id is resolved through an AD domain
			 // search when AD is enabled. A localAuthDomainName request attribute overrides that
			 // domain. A device_id header is required before a mobile key is added or updated for
			 // the user's login id.
			 if ((technicianKeyLoginInfoFromUserName == null || technicianKeyLoginInfoFromUserName.isEmpty()) && isFromMobileApp) {
				String userDomain = null;
				 if(SDPAPIUtil.getInstance().isADAuthenticationEnabled())
				 {
					 userDomain = SDPAPIUtil.getInstance().searchDomain(userName, false);
				 }
				 if(request.getAttribute("localAuthDomainName") != null)
				 {
					 userDomain = (String)request.getAttribute("localAuthDomainName");
				 }
				 Long userID = SDPAPIUtil.getInstance().getUserIdForUserDomainNames(userName, userDomain);
				 if (userID == null) {
					 return "Login Failed. Technician Key not generated for the user";
				}
				String deviceId = request.getHeader("device_id");
				if(deviceId == null) {
					return "device_id not found";
				}
				technicianKeyLoginInfoFromUserName = MobileAuthKeyUtil.addOrUpdateMobileAppKey(TechnicianKeyUtil.getInstance().getLoginID(userID),deviceId);
			}
			 if (technicianKeyLoginInfoFromUserName != null && !technicianKeyLoginInfoFromUserName.isEmpty())
			 {
				 // API testing deletes the existing key row, so the block below always generates a
				 // fresh key whose plain value can be returned.
				 if (isAPITesting) {
					 Row keyRow = technicianKeyLoginInfoFromUserName.getRow("TechnicianKeyDefinition");
					 DataAccessUtil.getInstance().delete(keyRow);
				 }
				 else {	
					 if (isFromMobileApp) {
							technicianKey = (String)technicianKeyLoginInfoFromUserName.getFirstValue("MobileAuthKey","MOBILE_AUTH_KEY");
					 }
					 else {
						 technicianKey = (String)technicianKeyLoginInfoFromUserName.getFirstValue("TechnicianKeyDefinition","TECHNICIANKEY");
					 }
					// A validity of -1 is treated as no expiry, so only an expired mobile key is
					// reset to active with validity -1.
					Long technicianValidity = (Long) technicianKeyLoginInfoFromUserName.getFirstValue("TechnicianKeyDefinition","VALIDITY");
					if (isFromMobileApp && technicianValidity!=-1 && technicianValidity < System.currentTimeMillis()) {
						Hashtable<String, Object> updateHash = new Hashtable<String, Object>();
						updateHash.put("TECHNICIANKEY",technicianKey);
						updateHash.put("STATUS","active");
						updateHash.put("VALIDITY",(long) -1);
						logger.log(Level.INFO,"Key already present for technician. regen expired key .. Updating technicianid:"+userId);
						TechnicianKeyUtil.getInstance().updateTechnicianKeyInfo(updateHash, technicianKeyLoginInfoFromUserName);
					}
					  // A stored key is reused here: the user id comes from AaaLogin and the
					  // credentials are loaded from the same DataObject.
					  userId = (Long) technicianKeyLoginInfoFromUserName.getFirstValue("AaaLogin","USER_ID");
					  loadTechCredentials(technicianKeyLoginInfoFromUserName);
					  if(technicianKey != null)
					  {
						  isKeyGenerated = true;
					  }
				 }
			 }
			 // A new key is created when no stored key was found, when no user id was read, or
			 // when this is API testing. The key is generated from the user name and saved with
			 // validity "-1" and status active. The saved TECHNICIANKEY value is returned, while
			 // the plain key is kept for API testing.
			 if (userId == -1 || !isKeyGenerated || isAPITesting) {
				 userId = SDPAPIUtil.getInstance().getUserIdForUserDomainNames(userName, domainName);
				 if (userId == null ) {
					return "Login Failed. Technician Key not generated for the user";
				}
				ArrayList loginTable = new ArrayList();
				loginTable.add("AaaLogin");
				DataObject loginDO = DataAccessUtil.getInstance().get(loginTable, new Criteria(Column.getColumn("AaaLogin","USER_ID"),userId,0));
				if (!loginDO.isEmpty()) {
					Row loginRow = loginDO.getRow("AaaLogin");
					unEncryptedTechnicianKey = TechnicianKeyUtil.getInstance().generateTechAPIKey(userName, null);
					DataObject keyDO = TechnicianKeyUtil.getInstance().addTechnicianKeyInfo(unEncryptedTechnicianKey,"-1",(Long)loginRow.get("LOGIN_ID"),"active");
					Row keyRow = keyDO.getRow("TechnicianKeyDefinition");
					technicianKey = (String)keyRow.get("TECHNICIANKEY");
					isKeyGenerated = true;
				}
			 }
			 
			 // Still false here when the AaaLogin lookup returned no row.
			 if(!isKeyGenerated)
			 {
				 return "Login Failed. Pleas make sure that this user can login to the web portal";
			 }
			 // The user id must be set before the default helpdesk is resolved and loaded, because
			 // the role lookup that follows relies on that context.
			 MDHThreadLocal.setUserId(userId);
			 Long helpdeskId = MDHSettings.getInstance().getUserDefaultHelpdesk(userId, request); 
			 if(helpdeskId == null)
			 {
				return "Login Failed. You don't have access to any instance.";
			 }			 
			 
			 MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
			 Hashtable userDetails = getRolesForUser(userId);
			 userRoles = (ArrayList) userDetails.get("roles");
			 technicianDetails = new HashMap();
			 logger.log(Level.FINE, "isAPITesting :{0}", new Object[]{isAPITesting});
			 // API testing gets the plain generated key; every other caller gets the stored key
			 // value.
			 if(isAPITesting)
			 {
				 technicianDetails.put("technicianKey", unEncryptedTechnicianKey);
			 }else
			 {
				 technicianDetails.put("technicianKey", technicianKey);	 
			 }
			 technicianDetails.put("technicianName", (String)userDetails.get("name"));
			 technicianDetails.put("technicianId", userId);
			 technicianDetails.put("technicianEmail", ServiceDeskUtil.getInstance().getUserEMailID(userId));
			 technicianDetails.put("technicianDept", ServiceDeskUtil.getInstance().getUserDeptName(userId));
			 technicianDetails.put("technicianType", ServiceDeskUtil.getInstance().getUserType(userId));
			 
			 // The role code is the absolute hash of the role list, taken before "CloseComment" is
			 // appended. For example, a hash of -12345 gives 12345. Mobile clients send it back,
			 // and the roleCode overload of authenticateTech compares it through checkForRoleCode.
			 int roleCode = userRoles.hashCode();
			 if(roleCode < 0)
			 {
				 roleCode = roleCode * -1;
			 }
			 if (isCloseConfirmationEnabled()){
					userRoles.add("CloseComment");
			 }
			 MSPThreadLocal.set(null);
			 Map accountsMap = AccountUtil.getInstance().getAllAccounts(ServiceDeskUtil.getInstance().getUserId());
			 String supportEmail = null;			 
			 // Requesters on a mobile app under an SCP license are refused when
			 // canRequesterAccessMobileApp returns FALSE. Otherwise their support email is taken
			 // from the first account in the map.
			 if("Requester".equals(ServiceDeskUtil.getInstance().getUserType()))
			 {
			     if(ServiceDeskUtil.isSCPLicense() && isFromMobileApp && Boolean.FALSE.equals(canRequesterAccessMobileApp(userId))) {
			       return "Requesters are not allowed to use mobile application";
				 }
				 // With no accounts, next() throws NoSuchElementException, and the outer catch
				 // returns it as a login failure.
				 Long accountId = (Long)accountsMap.keySet().iterator().next();
				 String mailServer = MSPMailUtilities.getInstance().getAccBasedSelectedOutgoingServer(accountId);
				 supportEmail = AccountUtil.getInstance().getSupportEmailIdForAccount(accountId);
				 // Without a configured support email, the sender address is read from the enabled
				 // outgoing server. For javamail this is the alias tied to that server's SERVERID;
				 // for any other setting it is the enabled EWS server.
				 if(supportEmail == null)
				 {
					 if(mailServer.equalsIgnoreCase("javamail"))
					 {
						 Criteria isEnabledCriteria = new Criteria(Column.getColumn("OutgoingMailServer", "ISENABLED"), true, 0);
						 Row mailRow = MSPMailUtilities.getInstance().getEnabledOutgoingJavaMailServer(accountId).getDataObject("OutgoingMailServer",isEnabledCriteria).getRow("OutgoingMailServer");
						 Criteria serverIdCriteria = new Criteria(Column.getColumn("OutgoingMailAliases", "SERVERID"), mailRow.get("SERVERID"), 0);
						 DataObject aliasesDO = MailUtilities.getInstance().getOutgoingMailAliases().getDataObject("OutgoingMailAliases",serverIdCriteria);
						 if(aliasesDO.containsTable("OutgoingMailAliases"))
						 {
							 supportEmail = (String)aliasesDO.getFirstValue("OutgoingMailAliases","FROMEMAILID");
						 }
					 }
					 else
					 {
						 Criteria isEnabledCriteria = new Criteria(Column.getColumn("OutgoingEWSServer", "ISENABLED"), true, 0);
						 DataObject aliasesDO = MailUtilities.getInstance().getOutgoingEWSMailServer().getDataObject("OutgoingEWSServer",isEnabledCriteria);
						 if(aliasesDO.containsTable("OutgoingEWSServer"))
						 {
							 supportEmail = (String)aliasesDO.getFirstValue("OutgoingEWSServer","FROMEMAILID");
						 }
					 }
				 }
				 //for requesterMaps is false for Now
				 isMapsEnabled = "false";
			 }
			 if("json".equals(format))
			 {
				 // The base JSON is extended at operation.details.permissions with
				 // permittedaccounts, holding totalRows and an accounts array, and with maps,
				 // holding enabled.
				 String jsonValue = MSPAPIJSONUtil.getInstance().populateUserAuthRoles(userRoles, technicianDetails,roleCode);
				 try
				 {
					 JSONObject parentJSON = new JSONObject(jsonValue);
					 JSONObject permissionsObj = parentJSON.getJSONObject("operation").getJSONObject("details").getJSONObject("permissions");
					 JSONObject accountsObj = new JSONObject();	
					 accountsObj.put("totalRows", accountsMap.size());					 					
					 Iterator iterator = accountsMap.keySet().iterator();
					 while(iterator.hasNext())
					 {                                                                                                                          
						 JSONObject resultObj = new JSONObject();
						 Long key = (Long)iterator.next();
						 String value = (String)accountsMap.get(key);
						 resultObj.put("accountid", String.valueOf(key));
						 resultObj.put("accountname", value);
						 if(supportEmail != null)
						 {
							 resultObj.put("supportemail", supportEmail); 
						 }
						 // append builds the "accounts" array, and every entry gets the same
						 // supportemail when one was found.
						 accountsObj.append("accounts", resultObj);						 
					 }
					 permissionsObj.put("permittedaccounts", accountsObj);
					 JSONObject mapsObj = new JSONObject();
					 mapsObj.put("enabled",isMapsEnabled);					 
					 permissionsObj.put("maps",mapsObj);					
					 String output = parentJSON.toString();
					 // The regex matches a backslash followed by a quote and turns escaped quotes
					 // back into plain ones.
					 output = output.replaceAll("\\\\'", "'");
					 return output;
				 }
				 catch(Exception ex)
				 {
					 logger.log(Level.SEVERE, "Exception trying to update UserAuthRoles:", ex);
				 }
				 return null;
			 }}catch(Exception ee){ee.printStackTrace(); return "Login Failed. "+ee.getMessage();}
		 return null;
	 }
	 
	 /**
	  * A requester gets only their own site. Any other user gets the sites AccountUtil returns for
	  * the account. An accountId of 0 means all accounts: each site is filed under its own account
	  * from getSiteAccountMap instead of under 0.
	  */
	 public AccountBasedMap getSitesForAccount(Long accountId, Long userId) throws Exception
	 {
		 Map sitesMap = null;
		 if("Requester".equals(ServiceDeskUtil.getInstance().getUserType()))
		 {
			 sitesMap = new HashMap();
			 long siteId = ServiceDeskUtil.getInstance().getRequesterSite(userId);
			 sitesMap.put(siteId,ServiceDeskUtil.getInstance().getSiteName(siteId));
		 }
		 else
		 {
			 sitesMap = AccountUtil.getInstance().getSitesForAccount(accountId,userId);
		 }
		 AccountBasedMap map = new AccountBasedMap();
		 Map accountSiteMap = null;
		 if(accountId == 0)
		 {
			 accountSiteMap = AccountUtil.getInstance().getSiteAccountMap();
		 }
		 Iterator iterator = sitesMap.keySet().iterator();
		 while(iterator.hasNext())
		 {
			 Long siteId = (Long) iterator.next();
			 String siteName = (String)sitesMap.get(siteId);
			 Long newAccountId = accountId;
			 if(accountSiteMap != null)
			 {
				 newAccountId = (Long)accountSiteMap.get(siteId);
			 }
			 map.put(newAccountId,siteId,siteName);
		 }
		 return map;
	 }
	 /**
	  * Joins SDeskAttachment to the given table on ATTACHMENTID = attachColumn and filters by both
	  * item id and attachment id. It returns null when no row matches.
	  */
	 public String getAttachmentPath(Long attachmentId, String submodule, Long itemId, String tableName, String attachColumn, String itemColumn) throws Exception
	 {
		 SelectQuery query = new SelectQueryImpl(Table.getTable("SDeskAttachment"));
			query.addJoin(new Join("SDeskAttachment",tableName,new String[]{"ATTACHMENTID"},new String[]{attachColumn},2));
			Criteria criteria = new Criteria(Column.getColumn(tableName,itemColumn),itemId,0);
			criteria = criteria.and(new Criteria(Column.getColumn("SDeskAttachment","ATTACHMENTID"),attachmentId,0));
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(tableName,attachColumn));
			query.addSelectColumn(Column.getColumn(tableName,itemColumn));
			query.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTID"));	
			query.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTPATH"));
			DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(query);
			if(dataObject.containsTable("SDeskAttachment"))
			{
				Row attachmentRow = dataObject.getRow("SDeskAttachment");
				String relativePath = (String)attachmentRow.get("ATTACHMENTPATH");                                                                 
				String attachmentPathHome = ServiceDeskUtil.getInstance().getAttachmentPath();    
				// Every ".." in the stored path is replaced by the attachment home; for example,
				// "../req/1/a.txt" with home "/opt/att" gives "/opt/att/req/1/a.txt".
				String absolutePath = relativePath.replace("..",attachmentPathHome);                                                             
				return absolutePath;
			}			
			return null;     
	 }
	 /**
	 * Authenticates a technician through the SDPAPIUtil implementation and,
	 * when a user is resolved, fills this instance's thread local map via setThreadLocalMap.
	 */
	@Override
	public DataObject authenticateTech(String techKey,String requestFrom,String operationName,SDPAPIForm apiForm) throws SDPAPIException,Exception
	{
		DataObject result =null;
		try
		{
			result = super.authenticateTech(techKey, requestFrom, operationName, apiForm);
			HashMap map = MSPThreadLocal.get();
			// Once the parent has resolved a user, the map is rebuilt with account "0", keeping
			// the servlet name (key 10) and parameter map (key 12) the parent left there.
			if(ServiceDeskUtil.getInstance().getUserId() != null)
			{
				setThreadLocalMap("0",(String)map.get("10"),(Map)map.get("12"));				
			}
			return result;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw ex;
		}
	}
	/**
	 * Reads the current map and writes it back. A null accountId, servletName or paramMap keeps
	 * the earlier value, while keys 11, 13 and 14 are recomputed on every call.
	 */
	private void setThreadLocalMap(String accountId, String servletName, Map paramMap) throws Exception
	{
		// keys: 1 account id, 10 servlet name, 11 is admin, 12 parameter map, 13 user accounts, 14 can view all
		HashMap map = MSPThreadLocal.get();
		if(accountId != null)
		{
			map.put("1",accountId);			
		}
		if(servletName != null)
		{
			map.put("10",servletName);
		}
		map.put("11",ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"));
		if(paramMap != null)
		{
			map.put("12",paramMap);
		}
		map.put("13",AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId()));	
		map.put("14", MSPAPIAdminUtil.getInstance().canUserViewAll());
		MSPThreadLocal.set(map);
	}
	/**
	 * Authenticates a technician by key; for mobile app requests the role code is also verified.
	 * Returns false instead of throwing when authentication fails.
	 */
		public boolean authenticateTech(String techKey,String requestFrom,String roleCode,HttpServletResponse response,String format) throws Exception
		{
			if(!getInstance().isSDPAPIEnabled())
			{
				return false;
			}
			DataObject keyDO = null;
			try
			{
				 	keyDO = authenticateTech(techKey,requestFrom,"");
			}
			catch(Exception ex)
			{
				getInstance().logAndThrowAPIException(Level.SEVERE, "Error authenticating technician");
				return false;
			}
			logger.log(Level.INFO, "The KEY DO for technician  - is empty " + (keyDO == null ? null : keyDO.isEmpty()) );
			if(keyDO == null || keyDO.isEmpty())
			{
				return false;
			}
			else
			{
				// Credentials are loaded before the mobile role check, so a non-mobile request
				// returns true with them already set.
				getInstance().loadTechCredentials(keyDO);
				Long technicianID = getInstance().getTechnicianID(keyDO);
				// Mobile requests must send the role code from the login reply. A missing code, a
				// mismatch, or a non-numeric value (parseInt throws) each send a Roles_Changed
				// error and return false.
				if(requestFrom != null && requestFrom.equalsIgnoreCase("sdpmobilenative"))
				{
					if(roleCode == null)
					{
						getInstance().sendErrorResponse("Roles_Changed", "No role code received. So could not authenticate.", "", response, format);
						return false;
					}
					else
					{
						try
						{
							boolean valid = getInstance().checkForRoleCode(Integer.parseInt(roleCode),technicianID);
							if(valid)
							{
								return true;
							}
							else
							{
								getInstance().sendErrorResponse("Roles_Changed", "Roles for the current user had changed. Login again.", "", response, format);
								return false;
							}
						}catch(Exception ee)
						{
							getInstance().sendErrorResponse("Roles_Changed", "Roles for the current user had changed. Login again.", "", response, format);
							return false;
						}
					}
				}
			}
			return true;
		}
		
		/**
		 * Reads <confDir>/api/<fileName>, so "x.xml" resolves to the api folder under the conf
		 * directory. The file is parsed with SecurityUtil's document builder, and the stream is
		 * closed in finally even when parsing fails.
		 */
		public static Element getXMLRootElement(String fileName) throws Exception
		{
			FileInputStream fileStream = null;   
			Element docElement = null;
			try
			{
				StringBuffer filePath = new StringBuffer(SDDataManager.getInstance().getConfDir());
				filePath.append(File.separator);
				filePath.append("api");
				filePath.append(File.separator);
				filePath.append(fileName);
				fileStream = new FileInputStream(filePath.toString());
				DocumentBuilder builder =  SecurityUtil.getDocumentBuilder();
				Document document = builder.parse(fileStream);	
				docElement = document.getDocumentElement();
				return docElement;
			}
			finally
			{
				if(fileStream != null)
				{
					fileStream.close();
				}
			}
		}
		/**
		 * getElementsByTagName searches all descendants in document order, so this returns the
		 * text of the first match at any depth, or null when there is none.
		 */
		public synchronized String getXMLElementValue(Element parent,String childElementName)
		{
			NodeList childList =  parent.getElementsByTagName(childElementName);
			if(childList.getLength() > 0)
			{
				Element childElement = (Element)childList.item(0);		
				return childElement.getTextContent();
			}
			return null;
		}
		
		/**
		 *  @param bytes object size in bytes
		 *  @param bnd message resources
		 *  @return [0] => formatted size (bytes/KB/MB)
		 *          [1] => corresponding unit label
		 */
		public String[] formatSize(long bytes , ResourceBundle bnd){
			// Divides by 1024 only while the size is strictly above 1024, and never goes past MB.
			// For example, 1536 gives "1.5" KB, 1024 stays "1024.0" bytes, and 5 GB gives "5120.0"
			// MB. String.format uses the default locale for the decimal mark.
			String[] units = new String[]{bnd.getString("sdp.common.attach.unit.byte"),bnd.getString("sdp.common.attach.unit.kb"),bnd.getString("sdp.reports.units.mb")};
			int unitsIx = 0;
			double size = bytes;
			while(size > 1024 && unitsIx < units.length - 1){
				size/=1024;  
				unitsIx++;
			}
			return new String[] {String.format("%.1f",size),units[unitsIx]};
		}
		
		
		/**
		 * Returns null for an unmatched name, and non-GET operations are returned unchanged. GET
		 * with no URL tokens becomes LIST. Otherwise GET stays GET only when the last token parses
		 * as a long: [requests, 42] gives GET, while [requests, open] gives LIST.
		 */
		public MSPSDPAPIConstants.Operation getOperation(String operationName,ArrayList urlTokenList)
		{
		 MSPSDPAPIConstants.Operation operation =null;
		 for(MSPSDPAPIConstants.Operation oper : MSPSDPAPIConstants.Operation.values())
		 {
			 if(operationName.equals(oper.toString()))
			 {
				 operation = oper;
				 break;
			 }
		 }
		 if(urlTokenList.size() ==0 && operation == MSPSDPAPIConstants.Operation.GET)
		 {
			 return MSPSDPAPIConstants.Operation.LIST;
		 }
		 if(operation == MSPSDPAPIConstants.Operation.GET)
		 {
			 String urlLastComponent = (String)urlTokenList.get(urlTokenList.size()-1);
				try
				{
					Long.parseLong(urlLastComponent);
					operation = MSPSDPAPIConstants.Operation.GET;
				}
				catch(NumberFormatException nf)
				{
					operation = MSPSDPAPIConstants.Operation.LIST;
				}
		 }
		 return operation;
		}
}
