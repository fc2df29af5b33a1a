/*
 * Talks to the UEM/ECMSP server for MSP setups. It reads mapped and unmapped customers, sends add,
 * map, delete and remote-office calls, turns on bundling, and resolves the API key for the current
 * technician. Each request method builds a URL, headers and a JSON body, then hands them to the
 * inherited performHttpPost or performHttpDelete. On the send path, the three sendAPICall
 * overrides add an X-Customer header carrying the current account's customer id before delegating
 * to the superclass, unless the request already has one or its URL is on a skip list. State is
 * shared through a lazily created singleton and a static logger.
 */
package com.calvodex.servicedesk.asset.dc;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.MSPDCBundlingUtil;

import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class MSPDCAPIChannel extends DCAPIChannel {
	
	private static Logger logger = Logger.getLogger(MSPDCAPIChannel.class.getName());
	
	/**
	 * Single shared instance, created on the first getInstance call and returned by every later
	 * call.
	 */
	private static MSPDCAPIChannel mspDcApiUtil = null;
	
	protected MSPDCAPIChannel() {
		logger = Logger.getLogger(MSPDCBundlingUtil.class.getName());
	}
	
	public static MSPDCAPIChannel getInstance() {
		if(mspDcApiUtil == null) {
			mspDcApiUtil = new MSPDCAPIChannel();
		}
		return mspDcApiUtil;
	}

	/**
	 * Lists customers with no search filter by passing null as the search text.
	 */
	public HashMap getUnMappedCustomer() throws Exception {
		return getUnMappedCustomer(null);
	}

	/**
	 * Returns customerId to customerName, using the configured DC API key. If a customerId
	 * repeats, the name from the last array entry wins.
	 */
	public HashMap getUnMappedCustomer(String searchText) throws Exception {
		HashMap<Long,String> mappingList=new HashMap<Long,String>();
		
		// The false flag here and the true flag in getMappedCustomer are the only difference in
		// the lookup call, apart from the key used. getLong and getString throw if an entry lacks
		// customerId or customerName, which ends the whole call.
		JSONArray array = MSPDCBundlingUtil.getInstance().getECCustomers(false, DCCommonUtil.getInstance().getDCApiKey(), searchText);
		for (int i = 0; i < array.length(); i++) {
			JSONObject assocObjt = array.getJSONObject(i);
			Long CustomerID = assocObjt.getLong("customerId");
			String CustomerName=assocObjt.getString("customerName");
			mappingList.put(CustomerID, CustomerName);
		}
		
		return mappingList;
		
	}
	
	/**
	 * Builds SDP account id (IntegratedCustomerId) to DC customerId, using the key from
	 * getAPIKeyOfDCForUser instead of the configured key. If two entries share an
	 * IntegratedCustomerId, the later one wins.
	 */
	public HashMap getMappedCustomer() throws Exception {
			//we need to fset SDP AccountId -> DC CUstomerid HashMap, or reverse mapping . 
			HashMap<Long,Long> mappingList=new HashMap<Long,Long>();
			JSONArray array = MSPDCBundlingUtil.getInstance().getECCustomers(true, getAPIKeyOfDCForUser(), null);
			for (int i = 0; i < array.length(); i++) {
			JSONObject assocObjt = array.getJSONObject(i);
			Long sdpAccountId= assocObjt.getLong("IntegratedCustomerId");
			Long customerId=assocObjt.getLong("customerId");
			mappingList.put(sdpAccountId, customerId);
						}			
			return mappingList;			
		}
	
	/**
	 * Sends the account JSON as the body of a DELETE request, authorised with the configured DC
	 * API key. The response is logged only at FINE.
	 */
	public JSONObject deleteAccountIntegrated(JSONObject accountJson) throws Exception {
		String apiKey = DCCommonUtil.getInstance().getDCApiKey();
		String apiUrl = "/dcapi/integrations/mspCustomer/deleteIntegratedCustomer";

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/deleteIntegratedCustomerInDC.v1+json");
		headers.put("Authorization", apiKey);
		logger.log(Level.INFO, "ECMSP API Call : accountJson:{0}", accountJson);
		JSONObject response = performHttpDelete(apiUrl, headers, (new StringEntity(accountJson.toString(), ContentType.APPLICATION_JSON)));
		logger.log(Level.INFO, "ECMSP API Call : Delete customer call made");
		logger.log(Level.FINE, "Response of deleteAccountIntegrated call : {0} ", response);

		return response;
  }
	
	/**
	 * Posts the account JSON to the map-customer endpoint with the customer scope header set to
	 * SDPCustomers.
	 */
	public JSONObject addUpdateMapCustomerApi(JSONObject accountJson) throws Exception {
		String apiKey = DCCommonUtil.getInstance().getDCApiKey();
		String apiUrl = "/dcapi/integrations/mspCustomer/mapCustomer";
		
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/mapCustomerDetails.v1+json");
		headers.put("Authorization", apiKey);
		headers.put("X-CUSTOMERSCOPE", "SDPCustomers");
		JSONObject response = (JSONObject)performHttpPost(apiUrl, headers, null, (new StringEntity(accountJson.toString(), ContentType.APPLICATION_JSON)));
		logger.log(Level.INFO, "ECMSP API Call : Add/Update/Map customer call made");
		// Logs Success when status is exactly "success", Failure for any other status, and Error
		// when the response has no status key. Only the log is affected; the response is returned
		// as it came.
		logger.log(Level.INFO, "Response Status : {0} ", response.has("status")?((response.get("status").toString().equals("success"))?"Success":"Failure"):"Error");
		logger.log(Level.FINE, "Response of addUpdateMapCustomerApi call : {0} ", response);
		
		return response;
   }
	
	/**
	 * When MSP bundling is off, asks the server for the current technician's key and allows a
	 * single resync-and-retry. tryAgain true permits that retry, and the recursive call passes
	 * false, so the retry happens at most once.
	 */
	@Override
	public String getAPIKeyOfDCForUser(boolean tryAgain) throws Exception {
		try{
			// With bundling enabled, the superclass lookup is used unchanged.
			if(MSPDCBundlingUtil.getInstance().isBundlingFeatureEnabledForMSP()) {
				return super.getAPIKeyOfDCForUser(tryAgain);
			}
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			logger.log(Level.INFO, "userId :: " + userId);
			// Without a logged-in user id there is no one to look up, so the configured key is
			// returned.
			if (userId == null) {
				logger.log(Level.INFO, "No user ID so returning configured api Key");
				return DCBundlingUtil.getDCAPIKey();
			}
			String userName =(String) ServiceDeskUtil.getInstance().getLoginNameFor(userId);
			String userDomain = ServiceDeskUtil.getInstance().getDomainNameForUserId(userId);
			String apiUrl = null;
			// A null, "_" or "-" domain counts as no domain, so only the user parameter is sent.
			// Otherwise both values are URL-encoded; for example, user name a b becomes a+b.
			if(userDomain == null || userDomain.equalsIgnoreCase("_") || userDomain.equalsIgnoreCase("-")){
				apiUrl = "/api/"+ desktopCentralAPIVersion +"/userManagement/users/getAPIKeyForSDPUser?user=" + URLEncoder.encode(userName, "UTF-8");
			}else{
				apiUrl = "/api/"+ desktopCentralAPIVersion +"/userManagement/users/getAPIKeyForSDPUser?user=" + URLEncoder.encode(userName, "UTF-8") + "&domain=" + URLEncoder.encode(userDomain, "UTF-8");
			}

			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("fromSDP", "true");
			HashMap<String, String> headers = new HashMap<String, String>();
			// The lookup itself is authorised with the configured key, not a per-user key.
			headers.put("Authorization", DCBundlingUtil.getDCAPIKey());
			headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			JSONObject response = (JSONObject) performHttpPost(apiUrl, headers, parameters, null);

			String status = response.getString("status");
			logger.log(Level.INFO, "status of api key api : " + status);
			// Any status other than success (compared case-insensitively) yields null rather than
			// an exception.
			if (!status.equalsIgnoreCase("success")) {
				return null;
			}

			JSONObject message = response.getJSONObject("message_response");
			JSONObject users = message.getJSONObject("users");
			if(users.has("APIKEY")) {
				String apikey = users.getString("APIKEY");
				// The key arrives Base64-encoded and is decoded to text before it is returned.
				byte[] a = Base64.getDecoder().decode(apikey);
				String decodedAPIKey = new String(a);
				logger.log(Level.INFO, "isAdminSynched" + isAdminSynched);
				return decodedAPIKey;
			}else if(users.has("MESSAGE")) {
				String errorMessage = users.optString("MESSAGE");
				// The retry path runs when admins are not marked as synced, or when the message
				// begins with REQUESTED USER IS NOT IN after upper-casing. Any other message
				// returns null.
				if(!isAdminSynched || errorMessage.toUpperCase().startsWith("REQUESTED USER IS NOT IN")) {
					if(!tryAgain) {
						// Reached only when retries are not allowed. Like every exception in this
						// try block, it is replaced by the catch below with an SDPAPIException of
						// code 4004.
						throw new DCAPIException("Requested user is not present in UEM Product", 1L);
					}
					logger.log(Level.INFO, "Technician not found in UEM Product, trying to sync again.");
					AssetUtil.getInstance().addErrorLog("Technician not found in UEM Product, trying to sync again. Userid "+userId,"Inventory", "");
					// The retry happens whether or not the sync succeeded; the result only decides
					// which log entries are written.
					boolean isSynced =  DCBundlingUtil.getInstance().syncTechToDC(userId);
					if(isSynced) {
						AssetUtil.getInstance().addErrorLog("Technician synched to UEM Product: Userid "+userId,"Inventory", "");
						logger.log(Level.INFO, "Technician synched to UEM Product, trying to sync again. UserID : "+userId);
					}
					else{ 
						logger.log(Level.INFO, "Technician could not be synched.Check backlog");
						AssetUtil.getInstance().addErrorLog("Technician could not be synched.Check backlog: Userid "+userId,"Inventory", "");
					}
					logger.log(Level.INFO, "Trying again");
					return getAPIKeyOfDCForUser(false);
				}
				else return null;
			}
			// A success response whose users object has neither APIKEY nor MESSAGE is logged and
			// yields null.
			logger.log(Level.INFO, "response to get API KEY :: " + response);
			return null;
		}
		catch (Exception e) {
			throw new SDPAPIException("Unknown ECMSP error, please check ECMSP connectivity.", 4004);
		}
	}
	
	/**
	 * Posts the account JSON to the remote-office mapping endpoint with the SDPCustomers scope
	 * header. The header is spelled X-CustomerScope here, and HTTP header names are
	 * case-insensitive.
	 */
	public JSONObject addROApi(JSONObject accountJson) throws Exception {
		String apiKey = DCCommonUtil.getInstance().getDCApiKey();
		String apiUrl = "/dcapi/integrations/mspCustomer/mapRemoteOffice";
		
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("X-CustomerScope", "SDPCustomers");
		headers.put("Content-Type", "application/mapRemoteOfficeDetails.v1+json");
		headers.put("Authorization", apiKey);
		JSONObject response = (JSONObject)performHttpPost(apiUrl, headers, null, (new StringEntity(accountJson.toString(), ContentType.APPLICATION_JSON)));
		logger.log(Level.INFO, "ECMSP API Call : Add Remote Office call made");
		logger.log(Level.FINE, "Response of addROApi call : {0} ", response);
		
		return response;
		
	}
	
	/**
	 * Sets the MSP_BUNDLED integration parameter to true on the server, and returns true only when
	 * the response result equals success.
	 */
	public boolean enableBundlingInEcMSP() {
		logger.log(Level.INFO, "enableBundlingInEcMSP execution started.");
		try {
			String apiUrl = "/dcapi/integrations/updateIntegParam";
			JSONObject jsonBody = new JSONObject().put("integPName", "MSP_BUNDLED").put("integPValue", "true");
			StringEntity requestBody = new StringEntity(jsonBody.toString(), ContentType.APPLICATION_JSON);
			HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", DCCommonUtil.getInstance().getDCApiKey());
				headers.put("Content-Type", "application/updateIntegParam.v1+json");
			JSONObject response = (JSONObject)performHttpPost(apiUrl, headers, null, requestBody);
			logger.log(Level.INFO, "Response of enableBundlingInEcMSP call : {0} ", response);
		
			// get throws if result is missing; the catch turns that into false, as it does for any
			// other failure.
			return response.get("result").equals("success");
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Exception in enableBundlingInEcMSP() : {0} ", e.getMessage());
			return false;
		}
	}

	/**
	 * Adds an X-Customer header unless one is already set or the request line contains Customer or
	 * updateIntegParam. The match is case-sensitive, so
	 * /dcapi/integrations/mspCustomer/mapRemoteOffice is skipped because of its mspCustomer
	 * segment.
	 */
	@Override
	protected Object sendAPICall(HttpPost post, int tryAgain) throws Exception {
		Header customerHeader = post.getFirstHeader("X-Customer");
		// toString of an Apache request gives the method, URI and protocol, so the checks below
		// search the whole request line, including the query string.
		String apiUrl = post.toString();
		if(customerHeader != null) {
			logger.log(Level.FINE, "Not appending X-Customer header for url: {0} since it is already appended manually in code. customerHeader: {1}", new Object[] { apiUrl, customerHeader.toString() });
		}
		else if(apiUrl.contains("Customer") || apiUrl.contains("updateIntegParam")) {
			logger.log(Level.FINE, "Not appending customer header for url: {0}", apiUrl);
		}
		else {
			String customerHeaderValueStr = String.valueOf(getCustomerIdForAPICall()); 
			logger.log(Level.FINE, "For Get call with url: {0}, appending X-Customer value: {1}", new Object[] { apiUrl, customerHeaderValueStr });
			post.addHeader("X-Customer", customerHeaderValueStr);
		}
		return super.sendAPICall(post, tryAgain);
	}
	
	/**
	 * GET requests skip the header for /customers, getCustomers, productMeta and userMeta URLs.
	 * Unlike POST, a plain Customer in the URL is not enough to skip it.
	 */
	@Override
	protected Object sendAPICall(HttpGet get, int tryAgain) throws Exception {
		Header customerHeader = get.getFirstHeader("X-Customer");
		String apiUrl = get.toString();
		if(customerHeader != null) {
			logger.log(Level.FINE, "Not appending X-Customer header for url: {0} since it is already appended manually in code. customerHeader: {1}", new Object[] { apiUrl, customerHeader.toString() });
		}
		else if(apiUrl.contains("/customers") || apiUrl.contains("getCustomers") || apiUrl.contains("productMeta") || apiUrl.contains("userMeta")) {
			logger.log(Level.FINE, "Not appending customer header for url: {0}", apiUrl);
		}
		else {
			String customerHeaderValueStr = String.valueOf(getCustomerIdForAPICall()); 
			logger.log(Level.FINE, "For Get call with url: {0}, appending X-Customer value: {1}", new Object[] { apiUrl, customerHeaderValueStr });
			get.addHeader("X-Customer", customerHeaderValueStr);
		}
		return super.sendAPICall(get, tryAgain);
	}
	
	/**
	 * PUT requests have no URL exemptions: every one gets the header unless it already carries
	 * one.
	 */
	@Override
	protected JSONObject sendAPICall(HttpPut put, int tryAgain) throws Exception {
		Header customerHeader = put.getFirstHeader("X-Customer");
		String apiUrl = put.toString();
		if(customerHeader != null) {
			logger.log(Level.FINE, "Not appending X-Customer header for url: {0} since it is already appended manually in code. customerHeader: {1}", new Object[] { apiUrl, customerHeader.toString() });
		}
		else {
			String customerHeaderValueStr = String.valueOf(getCustomerIdForAPICall()); 
			logger.log(Level.FINE, "For Get call with url: {0}, appending X-Customer value: {1}", new Object[] { apiUrl, customerHeaderValueStr });
			put.addHeader("X-Customer", customerHeaderValueStr);
		}
		return super.sendAPICall(put, tryAgain);
	}
	
	/**
	 * Maps the current ECMSP account to its customer id. A null id or any lookup exception falls
	 * back to 1, so callers always get a non-null value.
	 */
	public Long getCustomerIdForAPICall() {
		Long customerId = null;
		try {
			Long accountId = MSPDeskUtil.getInstance().getCurrentAccountForECMSP();
			customerId = AccountUtil.getInstance().getCustomerIdForRequiredAccount(accountId);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getCustomerIdForAPICall : " + e);
		}
		if(customerId == null) {
			customerId =  1l;
		}
		return customerId;
	}
	
	/**
	 * Clears the ECMSP enable-call flag in MSPDeskUtil before the superclass runs the connection
	 * test.
	 */
	@Override
	public String checkTestConnection(String protocol, String server, Long port, String name, String apiKey, String uemProductName, boolean isUEMCustomTrustStoreEnabled, JSONObject paramMap) throws Exception {
		MSPDeskUtil.getInstance().setMspEnableCallMadeForECMSP(false);
		return super.checkTestConnection(protocol, server, port, name, apiKey, uemProductName, isUEMCustomTrustStoreEnabled, paramMap);
	}
	
}
