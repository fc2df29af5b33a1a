/*
 * Adds a flag for whether a request's billing contract may be changed to the request configuration
 * JSON. One shared instance is handed out through a lazily loaded holder class.
 */
package com.calvodex.servicedesk.sdpapi.v3.util.admin;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPConfigurationsUtil extends ConfigurationsUtil{

	private static final Logger LOGGER = Logger.getLogger(MSPConfigurationsUtil.class.getName());
	
	public static MSPConfigurationsUtil getInstance() throws Exception {
		return ObjectHolder.instance;
	}
	
	/**
	 * The holder's static block runs on the first getInstance call. It prefers the instance
	 * registered under CONFIGURATIONS_UTIL and builds a plain one when that lookup returns null.
	 * If the lookup throws, the error is logged and instance stays null, so getInstance returns
	 * null.
	 */
	private static class ObjectHolder{
		public static MSPConfigurationsUtil instance;
		static {
			try {
				instance = (MSPConfigurationsUtil)ServiceDeskUtil.getUtilClassInstance("CONFIGURATIONS_UTIL", null);
				if(instance==null) {
					instance = new MSPConfigurationsUtil();
				}
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Unable to instantiate class for MSPConfigurationsUtil:",e);
			}
		}
	}
	
	@Override
	public JSONObject getRequestConfigJson(JSONArray fieldsRequired) throws Exception{
		JSONObject requestConfigJson = super.getRequestConfigJson(fieldsRequired);
		// The base JSON is built first, so this key is added to it or overwrites a value of the
		// same name.
		requestConfigJson.put("change_request_billing_contract", MSPBillingUtil.getInstance().allowBillingContractChangeInRequest());
		return requestConfigJson;
	}
}
