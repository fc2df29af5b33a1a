/*
 * Syncs accounts with the endpoint manager as customers. Each public method resolves the account
 * id, name, default site or sites and customer id through AccountUtil, builds one JSON entry per
 * site with createAccountJsonForApi, and sends the array through send. Any exception or
 * status-less reply becomes the same failure object, so methods that return JSON never throw and
 * boolean methods return false. getMSPInstance is needed only for syncronizeSitesforAccount and
 * deleteAccountIntegratedApi, the two instance methods.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.dc.MSPDCAPIChannel;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Accounts as customers of the endpoint manager (DC): builds the customer details of an account
 * and its sites and sends them through MSPDCAPIChannel. A call that fails answers as a failure.
 */
public class MSPDCCommonUtil {

	/**
	 * Failures are logged at INFO with only the exception message, not the stack trace.
	 */
	private static Logger logger = Logger.getLogger(MSPDCCommonUtil.class.getName());

	private static MSPDCCommonUtil mspInstance = null;

	public synchronized static MSPDCCommonUtil getMSPInstance() {
		if (mspInstance == null) {
			mspInstance = new MSPDCCommonUtil();
		}
		return mspInstance;
	}

	private static JSONObject failure() {
		// A new object on each call, with status 'failure' and an empty result object.
		return new JSONObject().put("status", "failure").put("result", new JSONObject());
	}

	/** Appends the customer details of one account site to the array. */
	public static void createAccountJsonForApi(JSONArray accounts, String customerName, Object description, Long accountId, Long customerId, Long siteId, String siteName, boolean isActive, String scope, String action, String accountName) {
		JSONObject account = new JSONObject();
		// customerName falls back to the account name, and a null description becomes an empty
		// string. Example: customerName null and account name 'Sales' give customerName 'Sales'.
		account.put("customerName", customerName == null ? accountName : customerName);
		account.put("description", description == null ? "" : description);
		account.put("IntegratedCustomerId", accountId);
		// customerId is left out when null. Other null values such as siteName are removed by
		// org.json's put, so those keys are absent rather than null.
		if (customerId != null) {
			account.put("customerId", customerId);
		}
		account.put("siteId", siteId);
		account.put("siteName", siteName);
		account.put("isActive", isActive);
		account.put("scope", scope);
		account.put("action", action);
		account.put("accountName", accountName);
		accounts.put(account);
	}

	private static JSONObject send(JSONArray accounts) {
		try {
			JSONObject request = new JSONObject();
			// The entries are sent as a JSON string inside the request, not as a nested array.
			request.put("productName", "SDP");
			request.put("integratedCustomerDetail", accounts.toString());
			JSONObject response = MSPDCAPIChannel.getInstance().addUpdateMapCustomerApi(request);
			// A null reply or one without a status counts as failure; any other reply is returned
			// as is, whatever its status.
			return response == null || !response.has("status") ? failure() : response;
		} catch (Exception e) {
			logger.log(Level.INFO, "Endpoint manager call failed: {0}", e.getMessage());
			return failure();
		}
	}

	private static Long accountOf(DataObject accountDO) throws Exception {
		// The account id is the ORG_ID of the first AccountDefinition row.
		return (Long) accountDO.getFirstValue("AccountDefinition", "ORG_ID");
	}

	public static JSONObject addOrMapAccountToDC(DataObject accountDO, String siteName, String action, Long customerId, String serviceType) {
		// With no customer name given, the customer name falls back to the account name, which is
		// looked up from the account.
		return addOrMapAccountToDC(accountDO, siteName, action, customerId, serviceType, null, null);
	}

	/** Adds the account as a customer ("addCustomer") or maps it to an existing one ("mapCustomer"). */
	public static JSONObject addOrMapAccountToDC(DataObject accountDO, String siteName, String action, Long customerId, String serviceType, String customerName, String accountName) {
		try {
			Long accountId = accountOf(accountDO);
			if (accountName == null) {
				accountName = AccountUtil.getInstance().getAccountName(accountId);
			}
			// Only the account's default site is sent, and a null siteName is looked up from that
			// site.
			Long siteId = AccountUtil.getInstance().getDefaultSiteForAccount(accountId);
			if (siteName == null) {
				siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
			}
			JSONArray accounts = new JSONArray();
			// The description is null and so is sent as an empty string; isActive is always true
			// here, and serviceType is sent as the scope.
			createAccountJsonForApi(accounts, customerName, null, accountId, customerId, siteId, siteName, true, serviceType, action, accountName);
			return send(accounts);
		} catch (Exception e) {
			logger.log(Level.INFO, "Endpoint manager call failed: {0}", e.getMessage());
			return failure();
		}
	}

	public static boolean updateCustomerToDc(DataObject accountDO, boolean isDCEnabled, String serviceType) {
		return updateCustomerToDc(accountDO, isDCEnabled, serviceType, null, null);
	}

	/** Sends the account's new name, scope and state to its customer; true when the call succeeds. */
	public static boolean updateCustomerToDc(DataObject accountDO, boolean isDCEnabled, String serviceType, String accountName, String customerName) {
		try {
			Long accountId = accountOf(accountDO);
			Long customerId = AccountUtil.getInstance().getCustomerIdForRequiredAccount(accountId);
			JSONArray accounts = new JSONArray();
			// The update sends the default site's id but no siteName; isDCEnabled becomes
			// isActive, and the action is always 'updateCustomer'.
			createAccountJsonForApi(accounts, customerName, null, accountId, customerId, AccountUtil.getInstance().getDefaultSiteForAccount(accountId), null, isDCEnabled, serviceType, "updateCustomer", accountName == null ? AccountUtil.getInstance().getAccountName(accountId) : accountName);
			// Only a status equal to 'success' counts; failure() and any other status give false.
			return "success".equals(send(accounts).get("status"));
		} catch (Exception e) {
			logger.log(Level.INFO, "Endpoint manager call failed: {0}", e.getMessage());
			return false;
		}
	}

	/** Sends every site of the account to its customer; true when the call succeeds. */
	public boolean syncronizeSitesforAccount(Long accountId) {
		try {
			Long customerId = AccountUtil.getInstance().getCustomerIdForRequiredAccount(accountId);
			String accountName = AccountUtil.getInstance().getAccountName(accountId);
			JSONArray accounts = new JSONArray();
			Map sites = AccountUtil.getInstance().getSitesForAccount(accountId);
			// One entry per site, each with action 'mapCustomer', isActive true and the account's
			// service type as scope.
			for (Object siteId : sites.keySet()) {
				// Site keys must be Long and site names String; otherwise the casts throw, and the
				// catch below returns false.
				createAccountJsonForApi(accounts, null, null, accountId, customerId, (Long) siteId, (String) sites.get(siteId), true, AccountUtil.getInstance().getServiceTypeForAccount(accountId), "mapCustomer", accountName);
			}
			return "success".equals(send(accounts).get("status"));
		} catch (Exception e) {
			logger.log(Level.INFO, "Endpoint manager call failed: {0}", e.getMessage());
			return false;
		}
	}

	/** Removes the customers' integration with the desk. */
	public void deleteAccountIntegratedApi(List<Long> customerIds) {
		try {
			// The ids are sent as a JSON array and the reply is not read. Failures are only
			// logged, so callers cannot tell whether the removal worked.
			MSPDCAPIChannel.getInstance().deleteAccountIntegrated(new JSONObject().put("customerIds", new JSONArray(customerIds)));
		} catch (Exception e) {
			logger.log(Level.INFO, "Endpoint manager call failed: {0}", e.getMessage());
		}
	}

	/** The request actions of the endpoint manager are all implemented for the MSP: the criteria stay as they are. */
	public static Criteria excludeUnimplementedMenus(Criteria criteria) {
		// Returns the same reference it was given, so a null criteria comes back null.
		return criteria;
	}
}
