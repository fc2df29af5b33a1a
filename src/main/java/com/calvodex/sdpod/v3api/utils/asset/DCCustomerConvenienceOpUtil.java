/*
 * Serves the dcassociation convenience operations. The count methods combine three sources into a
 * small JSON result: the user's read-only account map from AccountUtil, a mapped-account count
 * fetched through a _total_count API call, and the mapped and unmapped customer maps from
 * MSPDCAPIChannel. addAccountMapping sends account-to-customer mappings to the channel, then
 * bulk-adds dcassociation records built from the enriched input. Every count method catches each
 * exception, logs it and still returns an APIResult, while addAccountMapping lets validation and
 * channel-response errors propagate.
 */
package com.calvodex.sdpod.v3api.utils.asset;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.setup.util.MSPDCCommonUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.asset.dc.MSPDCAPIChannel;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DCCustomerConvenienceOpUtil {

	private static Logger logger = Logger.getLogger(DCCustomerConvenienceOpUtil.class.getName());

	private static DCCustomerConvenienceOpUtil dcCustConvenienceOpUtil = null;
	
	/**
	 * Looks up a registered implementation under DC_CUSTOMER_CONVENIENCE_OPUTIL on every call and
	 * falls back to a new plain instance when none is registered. The static field therefore only
	 * holds the most recent lookup result.
	 */
	public static DCCustomerConvenienceOpUtil getInstance() throws Exception
	{
		dcCustConvenienceOpUtil = (DCCustomerConvenienceOpUtil) ServiceDeskUtil.getInstance().getUtilClassInstance("DC_CUSTOMER_CONVENIENCE_OPUTIL", null);
		if(dcCustConvenienceOpUtil == null)
		{
			dcCustConvenienceOpUtil = new DCCustomerConvenienceOpUtil();
		}
		return dcCustConvenienceOpUtil;
	}
	
	/**
	 * Reports six counts. Unassociated accounts are total minus associated, so 10 visible accounts
	 * with 4 mapped give 6. The DC customer total is mapped plus unmapped customers, so 3 and 5
	 * give 8.
	 */
	public APIResult getAllCount(APIRequest apiRequest)
	{
		Map accMap = null;
		Long mappedDcCustomerCount = 0L;
		Long unMappedDcCustomerCount = 0L;
		Long totalDcCustomerCount = 0L;
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("dcassociations");
		try {
			accMap = AccountUtil.getInstance().getAllAccounts_ReadOnly(apiRequest.userId);
			Long totalAccountCount = Long.valueOf(accMap.size());
			// The mapped count is fetched for the user taken from the API context, while the
			// account map uses apiRequest.userId.
			Long associatedAccountCount = this.getMappedAccountCount();
			Long unAssociatedAccountsCount = totalAccountCount - associatedAccountCount;
			
			HashMap mappedCustomerMap = MSPDCAPIChannel.getInstance().getMappedCustomer();
			HashMap unMappedCustomerMap = MSPDCAPIChannel.getInstance().getUnMappedCustomer();
			
			mappedDcCustomerCount = Long.valueOf(mappedCustomerMap.size());
			unMappedDcCustomerCount = Long.valueOf(unMappedCustomerMap.size());
			totalDcCustomerCount = mappedDcCustomerCount + unMappedDcCustomerCount;
						
			JSONObject totCountJson = new JSONObject();
			totCountJson.put("accounts_count", totalAccountCount);
			totCountJson.put("associated_accounts_count", associatedAccountCount);
			totCountJson.put("unassociated_accounts_count", unAssociatedAccountsCount);
			totCountJson.put("dc_customers_count", totalDcCustomerCount);
			totCountJson.put("associated_dc_customers_count", mappedDcCustomerCount);
			totCountJson.put("unassociated_dc_customers_count", unMappedDcCustomerCount);
		
			er.setData(totCountJson);
			er.addMessages(em);
		} 
	catch (Exception ex) {
		JSONObject failureResponse = new JSONObject();
		er.setData(failureResponse.put("ErrorMsg", "Endpoint Central MSP is not reachable"));
		em.addFailure(ex);
		logger.log(Level.SEVERE, ex.getMessage(), ex);
	}
	return new APIResult(er);		
	}
	
	/**
	 * Returns only unassociated_accounts_count, computed as in getAllCount. On failure the data is
	 * left unset and the exception is only recorded and logged.
	 */
	public APIResult getUnmappedAccounts(APIRequest apiRequest)
	{
		Map accMap = null;
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("dcassociations");
		try {
			accMap = AccountUtil.getInstance().getAllAccounts_ReadOnly(apiRequest.userId);
			Long totalAccountCount = Long.valueOf(accMap.size());
			Long associatedAccountCount = this.getMappedAccountCount();
			Long unAssociatedAccountsCount = totalAccountCount - associatedAccountCount;
			JSONObject totCountJson = new JSONObject();			
			totCountJson.put("unassociated_accounts_count", unAssociatedAccountsCount);
			er.setData(totCountJson);
			er.addMessages(em);
		} 
	catch (Exception ex) {
		em.addFailure(ex);
		logger.log(Level.SEVERE, ex.getMessage(), ex);
	}
	return new APIResult(er);		
	}
	
	/**
	 * Returns only associated_accounts_count from getMappedAccountCount; the account map is read
	 * but its size is not reported.
	 */
	public APIResult getMappedAccounts(APIRequest apiRequest)
	{
		Map accMap = null;
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("dcassociations");
		try {
			accMap = AccountUtil.getInstance().getAllAccounts_ReadOnly(apiRequest.userId);
			Long totalAccountCount = Long.valueOf(accMap.size());
			Long associatedAccountCount = this.getMappedAccountCount();
			
			JSONObject totCountJson = new JSONObject();			
			totCountJson.put("associated_accounts_count", associatedAccountCount);	
						
			er.setData(totCountJson);
			er.addMessages(em);
		} 
	catch (Exception ex) {		
		em.addFailure(ex);
		logger.log(Level.SEVERE, ex.getMessage(), ex);
	}
	return new APIResult(er);		
	}
	
	/**
	 * Returns the size of the user's read-only account map as accounts_count and makes no channel
	 * call, unlike getAllCount.
	 */
	public APIResult getTotalAccounts(APIRequest apiRequest)
	{
		Map accMap = null;
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("dcassociations");
		try {
			accMap = AccountUtil.getInstance().getAllAccounts_ReadOnly(apiRequest.userId);
			Long totalAccountCount = Long.valueOf(accMap.size());					
			
			JSONObject totCountJson = new JSONObject();			
			totCountJson.put("accounts_count", totalAccountCount);			
						
			er.setData(totCountJson);
			er.addMessages(em);
		} 
	catch (Exception ex) {		
		em.addFailure(ex);
		logger.log(Level.SEVERE, ex.getMessage(), ex);
	}
	return new APIResult(er);		
	}
	
	/**
	 * Counts mapped plus unmapped DC customers without any account lookup. On failure the data
	 * becomes the same ErrorMsg object as in getAllCount.
	 */
	public APIResult getTotalCustomers()
	{	
		Long mappedDcCustomerCount = 0L;
		Long unMappedDcCustomerCount = 0L;
		Long totalDcCustomerCount = 0L;
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("dcassociations");
		try {			
			
			HashMap mappedCustomerMap = MSPDCAPIChannel.getInstance().getMappedCustomer();
			HashMap unMappedCustomerMap = MSPDCAPIChannel.getInstance().getUnMappedCustomer();
			
			mappedDcCustomerCount = Long.valueOf(mappedCustomerMap.size());
			unMappedDcCustomerCount = Long.valueOf(unMappedCustomerMap.size());
			totalDcCustomerCount = mappedDcCustomerCount + unMappedDcCustomerCount;
						
			JSONObject totCountJson = new JSONObject();
			totCountJson.put("dc_customers_count", totalDcCustomerCount);			
		
			er.setData(totCountJson);
			er.addMessages(em);
		} 
	catch (Exception ex) {
		JSONObject failureResponse = new JSONObject();
		er.setData(failureResponse.put("ErrorMsg", "Endpoint Central MSP is not reachable"));
		em.addFailure(ex);
		logger.log(Level.SEVERE, ex.getMessage(), ex);
	}
	return new APIResult(er);		
	}
	
	/**
	 * Reads the dcassociation array from the request body. An empty array skips all work and
	 * returns the request's existing result unchanged.
	 */
	public APIResult addAccountMapping(APIRequest apiRequest) throws Exception
	{
	    JSONObject jsonBody = apiRequest.inputData.getInputJSON();
		JSONArray customerAccountArray = (JSONArray)jsonBody.getJSONArray("dcassociation");
		JSONArray accountsJSONArray = null;
		ArrayList<String> mapCustomersList = new ArrayList();
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("dcassociation");
		Boolean status = false;
		if(customerAccountArray!=null && customerAccountArray.length()>0)
		{
			accountsJSONArray = new JSONArray();
			for(int index=0; index<customerAccountArray.length(); index++)
			{
				// A single entry lacking account, account.id or customer_name aborts the whole
				// request with 4004 before anything is sent.
				if(!customerAccountArray.getJSONObject(index).has("account") || 
			   !customerAccountArray.getJSONObject(index).has("customer_name") || !customerAccountArray.getJSONObject(index).getJSONObject("account").has("id"))
				{
					throw new SDPAPIException("Mandatory Fields Missing !", 4004);
				}
				JSONObject currentCustomerData = customerAccountArray.getJSONObject(index);
				JSONObject accountDetails = currentCustomerData.getJSONObject("account");
				Long accountId = accountDetails.getLong("id");
				// Each entry is tied to the account's default site, and that site's id and name go
				// into the channel payload.
				Long siteId = AccountUtil.getInstance().getDefaultSiteForAccount(accountId);
				String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
				String customerName = currentCustomerData.getString("customer_name");
				String accountName = AccountUtil.getInstance().getAccountName(accountId);
				// Without customer_id, the entry asks the channel to create a customer
				// (addCustomer). With it, the entry maps the account to that existing customer
				// (mapCustomer).
				if(!currentCustomerData.has("customer_id"))
				{					
					MSPDCCommonUtil.createAccountJsonForApi(accountsJSONArray, customerName, null, accountId, null, siteId, siteName, true, "SDP", "addCustomer", accountName);						
				}
				else
				{
					Long customerId = currentCustomerData.getLong("customer_id");					
					MSPDCCommonUtil.createAccountJsonForApi(accountsJSONArray, customerName, null, accountId, customerId, siteId, siteName, true, "SDP", "mapCustomer", accountName);
				}
				 mapCustomersList.add(customerName);
			}
			// The built entries travel as one string inside integratedCustomerDetail, in a single
			// request for the whole batch.
			String customerArr = accountsJSONArray.toString();
			JSONObject accountRequestJson = new JSONObject();
			accountRequestJson.put("productName", "SDP");
			accountRequestJson.put("integratedCustomerDetail", customerArr);			
			JSONObject response = MSPDCAPIChannel.getInstance().addUpdateMapCustomerApi(accountRequestJson);
			if(!response.has("status"))
			{
				throw new SDPAPIException("ECMSP Response Error !", 4004);
			}
			// Only the exact status string "success" passes; any other value throws 4004.
			status = Boolean.valueOf(response.get("status").toString().equals("success"));
			if(!status)
			{
				throw new SDPAPIException("ECMSP Internal Error !", 4004);
			}
				// The result object is keyed by customer name. A name missing from it makes get
				// throw, so the bulk add never runs.
				JSONObject resultResponse = response.getJSONObject("result");
				for(int index=0; index<mapCustomersList.size(); index++)
				{	
					JSONObject currentJson = (JSONObject) resultResponse.get((String) mapCustomersList.get(index));
					// An entry that reports errorMsg or lacks either id is skipped. Its input
					// entry then gets no customer_id or default_roid but is still passed to the
					// bulk add below.
					if(currentJson.has("errorMsg") || 
							   !currentJson.has("remoteOfficeID") || !currentJson.has("customerID"))
					{
						continue;
					}						
						Long customerId = Long.valueOf(currentJson.getString("customerID"));
						Long defaultRoId =Long.valueOf(currentJson.getString("remoteOfficeID"));
						for(int index1=0; index1<customerAccountArray.length(); index1++)
						{							
							JSONObject currentCustomerArray = customerAccountArray.getJSONObject(index1);
							// The first input entry with a matching customer_name receives both
							// ids as strings, and service_type keeps its input value or defaults
							// to "2". Because of the break, a second entry with the same name gets
							// nothing.
							if(currentCustomerArray.get("customer_name").equals(mapCustomersList.get(index))){
								customerAccountArray.getJSONObject(index1).put("customer_id", customerId.toString());
								customerAccountArray.getJSONObject(index1).put("default_roid", defaultRoId.toString());
								if(currentCustomerArray.has("service_type"))
								{
									customerAccountArray.getJSONObject(index1).put("service_type", currentCustomerArray.get("service_type"));
								}
								else
								{
									customerAccountArray.getJSONObject(index1).put("service_type", "2");
								}
								break;						
							}
						}										
				}						
			try {		
				// On success the bulk add's own result is returned. On failure the exception goes
				// into er and a result built from er is returned.
				APIRequest apiRequest1 = SDPAPIUtil.invokeBulkAddAPI("dcassociation", null, customerAccountArray, (Long)apiRequest.userId, Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.valueOf(false), false);
				er.addMessages(apiRequest1.er.getMessages());				
				er.setData(apiRequest1.er.getResultJSON(EntityOperation.ADD));
				return apiRequest1.result;
				} 
			 catch (Exception e) {				
					em.addFailure(e);					
					er.addMessages(em);
					logger.log(Level.SEVERE, e.getMessage(), e);
					return new APIResult(er);
				}
		}
		return apiRequest.result;
	}
	
	/**
	 * Uses the user from the API context as the owner of the count call.
	 */
	public Long getMappedAccountCount() throws Exception {		
		return getMappedAccountCount(ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
	}	
	
	/**
	 * Runs a GET on the dcassociation path plus /_total_count and reads the number stored under
	 * the entity's plural name inside the _total_count object. A result of {"_total_count":
	 * {plural: 4}} yields 4.
	 */
	public Long getMappedAccountCount(Long userId) throws Exception {	
		Entity dcAssocEntity = Entity.getByName("dcassociation");
		APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("dcassociation", null, dcAssocEntity.getPath() + "/_total_count", EntityOperation.GET, null, (Long)userId, "_total_count", null,
	               Boolean.valueOf(false), Boolean.valueOf(true), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.valueOf(true));
	   JSONObject apiResult = apiRequest.result.er.getResultJSON(EntityOperation.GET);
	   return apiResult.getJSONObject("_total_count").getLong(dcAssocEntity.getPluralName());	      
	}	
	
}
