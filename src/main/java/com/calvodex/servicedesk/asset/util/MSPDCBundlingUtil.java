/*
 * Extends the DC bundling support for setups where many accounts each map to a DC customer. It
 * syncs technicians to the DC server along with their account list, stores account-to-customer
 * mappings in DCAssociation, and builds agent download details and file names from the account
 * bound to the current thread. It also schedules per-account scans and pages through EC customer
 * lists. Many methods read the account from MSPThreadLocal, so that account must be bound first,
 * as getDCAgentDownloadLinksAsJSON, setThreadLocal and scheduleScanAccountSpecific do. Technician
 * sync runs updateSDPUserToDC, then createMspTechnicianToDC, and any failure puts the user in the
 * DC user backlog.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.setup.util.MSPDCCommonUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.dc.MSPDCAPIChannel;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MSPDCBundlingUtil extends DCBundlingUtil {
    
    private static Logger logger = Logger.getLogger(MSPDCBundlingUtil.class.getName());
    /**
     * Shared instance held in a static field and created on first call to getInstance, which then
     * returns the same object.
     */
    private static MSPDCBundlingUtil mspBundlingUtil = null;
    
    /**
     * Protected so callers go through getInstance while subclasses can still extend this class.
     */
    protected MSPDCBundlingUtil() {
    }

    public static MSPDCBundlingUtil getInstance(){
        if(mspBundlingUtil == null){
            mspBundlingUtil =new MSPDCBundlingUtil();
        }
        return mspBundlingUtil;
    }

    /**
     * True only when the integration utility reports the "UEM Products" app as integrated, and
     * whatever it throws reaches the caller.
     */
    public boolean isBundlingFeatureEnabledForMSP() throws Exception {
        return IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products");
    }
    
    /**
     * Returns the default remote office id of the current account's customer, followed by the
     * customerID param for the agent download url.
     */
    protected String getBranchIdToAppendInAgentDownloadUrl() {
        // The account comes from the thread-local, so it must be bound before this runs. An
        // unbound account leads into lookups with a null id.
        Long accountId = MSPThreadLocal.getAccountId();
        logger.log(Level.INFO, "In getBranchIdToAppendInAgentDownloadUrl, accountId:{0}", accountId);
        AccountUtil accountUtil = AccountUtil.getInstance();
        Long customerId = accountUtil.getCustomerIdForRequiredAccount(accountId);
        logger.log(Level.INFO, "customerId:{0}", customerId);
        Long defaultRoId = accountUtil.getDefaultRoIdForCustomer(customerId);
        logger.log(Level.INFO, "defaultRoId:{0}", defaultRoId);
        
        // Builds the value by string concatenation, so roId 301 and customerId 12 give
        // "301&customerID=12". A missing roId becomes the text "null" in front of the parameter.
        return defaultRoId+ "&customerID="  + customerId;
    }
    
    @Override
    public JSONObject getDCAgentDownloadLinksAsJSON(HttpServletRequest request) throws Exception {
        // Binds the request's persistentAccountId to the thread before delegating, so thread-local
        // account reads made during the inherited call use that account.
        MSPFactory.getMSPDeskUtil().setAccountInThreadLocal(request.getParameter("persistentAccountId"));
        return super.getDCAgentDownloadLinksAsJSON(request);
    }
    
    
     @Override
     public UserCallState updateSDPUserToDC(String module, Properties props,DataObject userDobj) throws Exception
        {
           logger.log(Level.INFO, "Inside updateSDPUserToDC function");
            UserCallState callState=null;
            // Deletes skip the MSP payload and the DC status check entirely and use the inherited
            // behaviour.
            if(module.equals("delete")){
                return super.updateSDPUserToDC(module, props, userDobj);
            }
            try
            {
                // If the DC server is not configured or running, the user is backlogged by userID
                // and sync stops without any remote call.
                boolean isServerRunning = DCBundlingUtil.getInstance().isDCConfigured(false);
                if(!isServerRunning)
                {
                    logger.log(Level.WARNING,"--------------------------------------------------------");
                    logger.log(Level.WARNING,"--------- DesktopCentral Server is not running ---------");
                    logger.log(Level.WARNING,"--------------------------------------------------------");
                    UserAPIUtil.getInstance().addUserToDCBacklog(Long.parseLong(String.valueOf(props.get("userID"))));
                    return UserCallState.FAILURE_STOPSYNC;
                }

                // Collects the technician's account ids as a bracketed, comma-separated list, so
                // rows with ACCOUNTID 5 and 7 give "[5,7]" and no rows give "[]".
                String customerIds = "[";
                Iterator it = null;
                // With no DataObject supplied, the mapping rows are queried by the userID
                // property, and otherwise the rows already in userDobj are used.
                if(userDobj == null){
                    SelectQueryImpl sqlMap = new SelectQueryImpl(Table.getTable("TechnicianAccountMapping"));
                    sqlMap.addSelectColumn(new Column("TechnicianAccountMapping", "*"));
                    Criteria c1 = new Criteria(new Column("TechnicianAccountMapping", "TECHNICIANID"), props.get("userID"), 0);
                    sqlMap.setCriteria(c1);
                    DataObject dObjMap = ResourcesUtil.getInstance().get(sqlMap);
                    it = dObjMap.getRows("TechnicianAccountMapping");
                }else{
                    it = userDobj.getRows("TechnicianAccountMapping");
                }
                while (it.hasNext()) {
                    Row row = (Row)it.next();
                    String accountId = String.valueOf(row.get("ACCOUNTID"));
                    customerIds = customerIds+accountId;
                    // The comma is added only when another row follows, so there is never a
                    // trailing separator.
                    if(it.hasNext()){
                        customerIds = customerIds+",";
                    }
                }
                    props.put("customerIDs", customerIds+"]");
                    String dc_role = String.valueOf(props.get("role"));
                    String sdp_role = String.valueOf(props.get("sdpRole"));
                    String isHidden = "false";
                    // String.valueOf turns a missing email into the text "null", which is replaced
                    // by an empty string here.
                    String email = String.valueOf(props.get("email")).equals("null") ? "" : String.valueOf(props.get("email"));
                    // A missing or blank DC role marks the user as hidden and falls back to the
                    // SDP role, so role "" with sdpRole "Admin" sends role "Admin" and
                    // isHiddenUser "true".
                    if(dc_role.equals("null") || "".contentEquals(dc_role.trim()))
                    {
                        isHidden = "true";
                        dc_role = sdp_role;
                    }
                    
                    JSONObject requestUrlBody = new JSONObject();
                    addToJson(requestUrlBody,"action", "addPlugInUser");
                    addToJson(requestUrlBody,"operation", module);
                    addToJson(requestUrlBody,"userName", (String) props.get("userName"));
                    addToJson(requestUrlBody,"userDomain", (String) props.get("userDomain"));
                    // Password, salt and algorithm are sent only to builds numbered below this
                    // threshold, and newer builds get the payload without them.
                    if (UEMMetaDataUtil.getBuildNumber() < 113242701) {
                        addToJson(requestUrlBody,"bpassword", (String) props.get("bpassword"));
                        addToJson(requestUrlBody,"bsalt", String.valueOf(props.get("bsalt")));
                        addToJson(requestUrlBody,"algorithm", String.valueOf(props.get("algorithm")));
                    }
                    addToJson(requestUrlBody,"isHiddenUser", isHidden);
                    addToJson(requestUrlBody,"sdpRole", sdp_role);
                    addToJson(requestUrlBody,"role", dc_role);
                    addToJson(requestUrlBody,"userID", String.valueOf(props.get("userID")));
                    // The callback URL carries the userID so the DC side can call back about this
                    // specific user.
                    addToJson(requestUrlBody,"CallbackURL", "/servlets/DCPluginServelet?action=addDCLogin" + "&userID="+props.get("userID"));
                    addToJson(requestUrlBody,"createdtime", String.valueOf(props.get("createdtime")));
                    addToJson(requestUrlBody,"email", email);
                    // This reads back the bracketed list stored into props above, closing bracket
                    // included.
                    addToJson(requestUrlBody,"customerIDs", String.valueOf(props.get("customerIDs")));
                   // The outcome of the remote call, including any backlog handling, is decided by
                   // createMspTechnicianToDC.
                   return createMspTechnicianToDC(requestUrlBody, props, userDobj);
                  
            }
            catch(Exception e)
            {
               // Any failure while building or sending the payload stops sync and backlogs the
               // user, by id when there is no DataObject.
               logger.log(Level.WARNING, "createAccountJsonForApi() Exception : {0}", e);
               callState=UserCallState.FAILURE_STOPSYNC;
               if(userDobj == null){
                   UserAPIUtil.getInstance().addUserToDCBacklog(Long.parseLong(String.valueOf(props.get("userID"))));
               }else{
                   UserAPIUtil.getInstance().addUserToDCBacklog(userDobj);
               }      
               return callState;
            }
        }
    
     
      /**
       * Posts the technician JSON to the DC plugin servlet and reads the XML reply's DCStatus
       * elements to choose the call state. Every DCStatus element with a status attribute
       * overwrites the state, so the last one wins, and a reply with none returns null.
       */
      public UserCallState createMspTechnicianToDC(JSONObject technicianJson,Properties props,DataObject userDobj) throws Exception
    {
       logger.log(Level.INFO, "Inside createMspTechnicianToDC function");
       UserCallState callState=null;
       // The DC API key is passed straight through as the Authorization header value.
       String apiKey = DCCommonUtil.getInstance().getDCApiKey(true);
       String apiUrl = "/servlets/DCPluginServelet";
       HashMap<String, String> headers = new HashMap<String, String>();
       headers.put("Content-Type", "application/mapCustomerDetails.v1+json");
       headers.put("Authorization", apiKey);
       String response = DCCommonUtil.getInstance().fetchRemoteResponse(apiUrl, headers, new StringEntity(technicianJson.toString(),ContentType.APPLICATION_JSON), "POST");
       logger.log(Level.FINE, "In createMspTechnicianToDC, response :: \n{0}\n", response);
       logger.log(Level.INFO, "ECMSP API Call : Create MSP technician to DC call made.");
       
        // The XML parser comes from SecurityUtil instead of being built here, and the reply is
        // parsed from the response string in memory.
        DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
        Document doc = builder.parse(new InputSource(new StringReader(response)));
        Element root = doc.getDocumentElement();
        NodeList list = root.getElementsByTagName("DCStatus");
        for (int i = 0; i < list.getLength(); i++)
        {
            Node node = list.item(i);
            if(node.getAttributes().getNamedItem("status")!=null){
                String status = node.getAttributes().getNamedItem("status").getNodeValue();
                logger.log(Level.INFO,"status :: "+status);
                    // The status value is compared without regard to case against the literal
                    // written here.
                    if(status!=null && status.equalsIgnoreCase("sucess"))
                    {
                        logger.log(Level.WARNING, "Sucrssfully Update the userdetails to   DCServer  ");
                        callState=UserCallState.SUCCESS;
                    }
                    else if(status!=null && status.equalsIgnoreCase("failure"))
                    {   
                        // Only failure statuses read errorcode. Code 2002 stops sync without
                        // backlogging, and any other code backlogs the user and returns
                        // FAILURE_BACKLOG.
                        String errorCode = node.getAttributes().getNamedItem("errorcode").getNodeValue();
                        logger.log(Level.INFO,"Error Code in Tech syc : "+errorCode);
                        if("2002".equals(errorCode)){
                            logger.log(Level.WARNING, "Error code 2002. Integrated SDP to DC server, sync inturrupted.");
                            callState = DCBundlingUtil.UserCallState.FAILURE_STOPSYNC;
                        }else {
                            logger.log(Level.WARNING, "User sync encountered an error. Adding to backlog.");
                            if(userDobj == null){
                                UserAPIUtil.getInstance().addUserToDCBacklog(Long.parseLong(String.valueOf(props.get("userID"))));
                            }else{
                                UserAPIUtil.getInstance().addUserToDCBacklog(userDobj);
                            }
                            callState = UserCallState.FAILURE_BACKLOG;
                        }
                    }
                    else
                    {
                        // Statuses that are neither the success literal nor "failure" are also
                        // backlogged.
                        if(userDobj == null){
                        UserAPIUtil.getInstance().addUserToDCBacklog(Long.parseLong(String.valueOf(props.get("userID"))));
                         }else{
                            UserAPIUtil.getInstance().addUserToDCBacklog(userDobj);
                        }
                       callState =UserCallState.FAILURE_BACKLOG;
                    }
              }
         }
         return callState;
    }
      
    /**
     * Null values are skipped so no key is written for them. Values passed through String.valueOf
     * are never null, so those keys are always written, possibly as the text "null".
     */
    public void addToJson(JSONObject json,String parameterName, String parameterValue) throws Exception
    {
        if(parameterValue!=null){
        json.put(parameterName, parameterValue);
        }
    }
    
    
    /**
     * 
     * @param response - Response of MAPCall for persisting
     * @param accountId - If accountId is not passed, it will be retrieved
     * @param serviceType - SDP/ECMSP
     * @throws Exception 
     */
    public void populateAccountCustomerMappingTable(JSONObject response, Long accountId, String serviceType) throws Exception {
        if(response != null && response.has("result")){
            JSONObject result = response.getJSONObject("result");
            Iterator itr = result.keys();
            // Service type defaults to 1 and becomes 2 only for "SDP", so null or "ECMSP" both
            // store 1.
            Long serviceType_Long = 1L;
            if(serviceType != null && serviceType.equals("SDP")){
                serviceType_Long = 2L;
            }
            while (itr.hasNext()) {
                String currentAccountKey = (String)itr.next();
                JSONObject currentAccountMap = (JSONObject)result.get(currentAccountKey);
                Long defaultRoId = null;
                // Entries carrying errorMsg are skipped before accountId is touched, so a
                // caller-supplied accountId carries over to the next valid entry.
                if(currentAccountMap.has("errorMsg")) {
                    continue;
                }
                // With no accountId, each result key is resolved to its own MSP account.
                if(accountId == null){
                    accountId = AccountUtil.getInstance().getMSPAccountId(currentAccountKey);
                }
                // customerID and customerName are required, and getString throws if either is
                // absent, which ends the whole loop with an exception.
                Long customerId = Long.valueOf(currentAccountMap.getString("customerID"));
                String customerName = currentAccountMap.getString("customerName");
                if(currentAccountMap.has("remoteOfficeID")) {
                    defaultRoId = Long.valueOf(currentAccountMap.getString("remoteOfficeID"));
                }
                populateAccountCustomerMappingTableData(accountId, customerId, customerName,defaultRoId,serviceType_Long);
                // Cleared so only the first stored entry uses a caller-supplied id and every later
                // key is looked up by name.
                accountId = null;
            }
        }
    }
    
    /**
     * Inserts one DCAssociation row. Failures such as a duplicate mapping are logged and
     * swallowed, so callers cannot tell whether the row was stored.
     */
    public void populateAccountCustomerMappingTableData(Long accountId, Long customerId, String customerName,Long defautlRoId,Long serviceType){
        try{
            DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
            Row accountCustomerMapRow = new Row("DCAssociation");
            accountCustomerMapRow.set("ACCOUNTID", accountId);
            accountCustomerMapRow.set("CUSTOMERID", customerId);
            accountCustomerMapRow.set("CUSTOMER_NAME", customerName);
            accountCustomerMapRow.set("DEFAULT_ROID", defautlRoId);
            accountCustomerMapRow.set("SERVICE_TYPE", serviceType);
            dataObject.addRow(accountCustomerMapRow);
            ResourcesUtil.getInstance().add(dataObject);
        }
        catch(Exception e){
            logger.log(Level.INFO, "Exception in populateAccountCustomerMappingTableData: {0}", e.getMessage());
        }
        
    }
    
     public void enableDisableEcMspServiceForGivenAccount(Long accountId, boolean isEnabled, Long userId) {
        try{
            // The update body sets only the dcmsp flag, and the account is updated through the v3
            // API on behalf of the given user.
            org.json.JSONObject inputJson = new org.json.JSONObject().put("dcmsp", isEnabled);
            SDPAPIUtil.invokeUpdateAPI("account", accountId, null, inputJson, userId, false, true, true, false, null, false, false);
        }
        catch(Exception ex){
            // Errors are logged and swallowed, so a failed toggle does not interrupt callers
            // looping over many accounts.
            logger.log(Level.INFO, "Exception in enableDisableEcMspServiceForGivenAccount", ex);
        }
    }
     
     public String getAgentFileName(){
         String fileName = null;
         try{
            // Produces "<accountName>_<siteName>" using the default site of the thread's account,
            // and null if any lookup throws.
            fileName = AccountUtil.getInstance().getAccountName(MSPThreadLocal.getAccountId())+"_"+ServiceDeskUtil.getInstance().getSiteName(AccountUtil.getInstance().getDefaultSiteForAccount(MSPThreadLocal.getAccountId()));
         }
         catch(Exception e){
             logger.log(Level.INFO, "Exception in getAgentFileName: {0}", e.getMessage());
         }
         return fileName;
     }
     
     /**
      * Stores a mapping for each customer in the array and can also set each account's dcmsp flag
      * from the customer's isActive value. A single exception ends the remaining entries and skips
      * the unmap call, since everything shares one try block.
      */
     public void populateAccountCustomerMappingTableMapCall(JSONArray customerArr, boolean enableEcMspService) {
        try {
        	List<Long> customersToUnmappedInECMSP = new ArrayList<Long>();
            for (int index = 0; index < customerArr.length(); index++) {
                JSONObject currentMap = customerArr.getJSONObject(index);
                Long customerId = Long.valueOf(currentMap.getString("customerId"));
                // IntegratedCustomerId holds the SDP account id, and both ids must be numeric
                // strings or Long.valueOf throws.
                Long accountId = Long.valueOf(currentMap.getString("IntegratedCustomerId"));
				
				//Customers whose integrated account no longer exists are unmapped in EC MSP.
				String accountName =  AccountUtil.getInstance().getAccountName(accountId);
				if(accountName == null){
					customersToUnmappedInECMSP.add(customerId);
					continue;	
				}
                // A missing or empty integratedROId is stored as a null default remote office.
                String defaultRoIdStr = currentMap.optString("integratedROId");
                Long defaultRoId = "".equals(defaultRoIdStr) ? null : Long.valueOf(defaultRoIdStr);
                // Scope "SDP" stores service type 2 and anything else, including a missing scope,
                // stores 1, as in populateAccountCustomerMappingTable.
                Long serviceType = "SDP".equals(currentMap.optString("scope")) ? 2L : 1L;
                // The account's current name, not a name from the DC response, is stored as
                // CUSTOMER_NAME.
                populateAccountCustomerMappingTableData(accountId, customerId, accountName,defaultRoId,serviceType);
                if(enableEcMspService) {
                    // optBoolean gives false when isActive is absent, so such accounts get the
                    // service disabled, and the change is made as the system user.
                    enableDisableEcMspServiceForGivenAccount(accountId, currentMap.optBoolean("isActive"), /*userID:*/ServiceDeskUtil.getInstance().getSystemUser());
                }
            } 
			
			// Stale customers are collected during the loop and sent in a single delete call, and
			// only when at least one was found.
			if(!customersToUnmappedInECMSP.isEmpty()){
            	MSPDCCommonUtil.getMSPInstance().deleteAccountIntegratedApi(customersToUnmappedInECMSP);
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Data Population function failed syncronizeAllAccountstoDC() : ", e);
        }
    }
     
     /**
      * Looks up the owning account of a resource. If no row matches or any step throws, the error
      * is logged and null is returned.
      */
     public Long getAccountIdFromResourceMapping(String resourceId) {
        Long accountID =null;
        try {
                SelectQueryImpl sqlMap = new SelectQueryImpl(Table.getTable("ResourceAccountMapping"));
                sqlMap.addSelectColumn(new Column("ResourceAccountMapping", "*"));
                Criteria c1 = new Criteria(new Column("ResourceAccountMapping", "RESOURCEID"), resourceId, 0);
                sqlMap.setCriteria(c1);

                DataObject dObjMap = ResourcesUtil.getInstance().get(sqlMap);
                Row row=dObjMap.getFirstRow("ResourceAccountMapping");
                String accountId = row.get("ACCOUNTID").toString();
                accountID = Long.valueOf(accountId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error getAccountIdFromResourceMapping {0}", e.getMessage());
        }
        return accountID;
    }
     
    public void scheduleScanAccountSpecific() throws Exception 
    {
        /*checking Desktop central server is up and running*/
        if(DCBundlingUtil.getInstance().isDCConfigured()) {
            DCAPIChannel apiChannel = MSPDCAPIChannel.getInstance();
            JSONObject response = new JSONObject();
            try {
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("DiscoveryConfigMapping"));
                sql.addSelectColumn(new Column("DiscoveryConfigMapping", "*"));
                DataObject dataObject=  ResourcesUtil.getInstance().get(sql);                  
                Iterator it = dataObject.getRows("DiscoveryConfigMapping");                
                while(it.hasNext()){
                    Row currentRow = (Row)it.next();
                    // Each mapping row binds its account to the thread under key "1", the value at
                    // column index 2, before the scan call, so the scan runs in that account's
                    // context.
                    HashMap threadMap = new HashMap();
                    threadMap.put("1", currentRow.get(2).toString());
                    MSPThreadLocal.set(threadMap);
                    // Only the response of the last scan is kept, so an error from an earlier
                    // account is overwritten and not logged.
                    response = apiChannel.initiateBulkWorkstationScan(null, DCAPIChannel.getInstance().getAPIKeyOfDCForUser());
                    logger.log(Level.INFO,"DC response :: " +response);
                }                
            }
            catch (Exception e) {
               // An exception ends the loop for the remaining accounts, but the thread-local is
               // still cleared below.
               logger.log(Level.SEVERE, "Exception e :"+e);
            }
            // Clears the last bound account so it does not leak into later work on this thread.
            MSPThreadLocal.remove();
            final String DC_ERROR_MSG = "errorMsg";
            if(response != null &&  response.has(DC_ERROR_MSG)){
                String errorMsg = response.optString(DC_ERROR_MSG);
                logger.log(Level.INFO,"Error message for DC asset schedule scan :: "+errorMsg);
                try {
                    // The error is saved as a system log row under the Inventory category with the
                    // DC error message appended.
                    Row errorLogRow = ServiceDeskUtil.getInstance().getErrorRow("Error occurred while scheduling scan for all UEM Product assets. Error Message :"+errorMsg, "Inventory", "");
                    DataObject errorDOB = ResourcesUtil.getInstance().constructDataObject();
                    errorDOB.addRow(errorLogRow);
                    ResourcesUtil.getInstance().add(errorDOB);
                } catch (Exception ee) {
                    logger.log(Level.SEVERE,"Exception while adding system log for schedules scan for DC Assets :: "+ee.getMessage());
                }
            }
        }
    }
    
    public void setThreadLocal(Long siteId) {
        try {
            // Resolves the site's account and binds it to the thread. If the lookup fails the
            // thread-local is left unchanged and the error is only logged.
            MSPFactory.getMSPDeskUtil().setAccountInThreadLocal(AccountUtil.getInstance().getAccountForSite(siteId).toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in setThreadlocal: ", e);
        }
    }
    
    public Long getAccountIdForDomain(Long domainId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("DomainAccountMapping"));
        sql.addSelectColumn(new Column("DomainAccountMapping", "*"));
        Criteria selectCriteria = new Criteria(new Column("DomainAccountMapping", "DOMAINID"), domainId, 0);
        sql.setCriteria(selectCriteria);
        // The row is fetched with the table name and criteria, and the query built above is not
        // passed in.
        DataObject dataObject = ResourcesUtil.getInstance().get("DomainAccountMapping",selectCriteria);
        // There is no error handling here, so a domain without a mapping reaches the caller as an
        // exception.
        Row row = dataObject.getRow("DomainAccountMapping");
        String accountId = row.get("ACCOUNTID").toString();
        return Long.valueOf(accountId);
    }
    
    public JSONArray getECCustomers(boolean getMappedCustomers, String apiKey, String searchText) throws Exception {
        // Pages hold at most 500 customers, and the same value decides when paging stops.
        int pageLimit = 500;
        String customerStr;        
        String action;
        if(getMappedCustomers){
            action = "mapped";
            customerStr = "mappedCustomers";
        }
        else{
            action = "unmapped";
            customerStr = "unMappedCustomers";
        }
        // productName is fixed to SDP, and only searchvalue is URL-encoded because the other
        // parameters are constants.
        String apiUrl = "/dcapi/integrations/mspCustomer/getCustomers?action="+action+"&productName=SDP&pagelimit="+pageLimit;
        if(searchText != null && !"".equals(searchText)) {
            apiUrl = apiUrl +"&searchvalue="+URLEncoder.encode(searchText, "UTF-8");
        }
       
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", apiKey);
        headers.put("X-SDPCustomer", "SDPCustomers"); 
        JSONArray returnArr = new JSONArray();
        int index = 1;
        JSONArray customerArr;
        do {
            // Page index starts at 1 and is incremented after each use, so calls request pages 1,
            // 2, 3 in order.
            JSONObject respJson = (JSONObject) MSPDCAPIChannel.getInstance().performHttpGet(apiUrl+"&index="+index++, headers, null);
            logger.log(Level.INFO, "respJson: {0}", respJson);
            JSONObject resultJson = respJson.getJSONObject("result");
            customerArr = resultJson.getJSONArray(customerStr);
            returnArr.putAll(customerArr);
        }
        while (customerArr.length() >= pageLimit);
        logger.log(Level.INFO, "returnArr: {0}", returnArr);
        return returnArr;
    }
    
}
