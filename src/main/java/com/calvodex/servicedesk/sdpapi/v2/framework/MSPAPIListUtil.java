/*
 * Adds account scoping to list requests: a lazily created shared instance extends the base list
 * utility so that an AccountName sent in the list info reaches the parameter map the base
 * cross-mapper builds.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPAPIListUtil extends SDPAPIListUtil {
	private static Logger logger = Logger.getLogger(MSPAPIListUtil.class.getName());
	
	private static MSPAPIListUtil mspListUtil = null;
	public static synchronized MSPAPIListUtil getInstance() {
		if (mspListUtil == null) {
			mspListUtil = new MSPAPIListUtil();
		}
		return mspListUtil;
	}

	protected Map requestParamCrossMapper(JSONObject moduleJson, JSONObject listInfoJson, Map requestParamMap) throws Exception {
		// The base mapping runs first, and AccountName is then added to its result, replacing any
		// value the base stored under that key.
		Map requestParamForWrapper = super.requestParamCrossMapper(moduleJson,listInfoJson,requestParamMap);
		if( listInfoJson.has("AccountName") ){
			requestParamForWrapper.put("AccountName", listInfoJson.get("AccountName") );
		}
		return requestParamForWrapper;
	}

}
