// Stand-in for the service-desk platform's SDPAPIListUtil: list calls of the API; a call's list_info gives the paging parameters of the list (from, limit). The class used is named in sdpapi-modules.properties.
package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SDPAPIListUtil {

	private static Logger logger = Logger.getLogger(SDPAPIListUtil.class.getName());

	private static SDPAPIListUtil listUtil = null;

	/** The list util: the class named "listutil" in sdpapi-modules.properties (through its own getInstance()), else this class. */
	public static synchronized SDPAPIListUtil getInstance() {
		if (listUtil == null) {
			String utilClass = SDPAPIUtil.getRegistry().getProperty("listutil");
			if (utilClass != null) {
				try {
					listUtil = (SDPAPIListUtil) Class.forName(utilClass.trim()).getMethod("getInstance").invoke(null);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Unable to create the list util " + utilClass, e);
				}
			}
			if (listUtil == null) {
				listUtil = new SDPAPIListUtil();
			}
		}
		return listUtil;
	}

	/** The parameters of the list request of a call: the given ones, with from (start_index - 1) and limit (row_count) of its list_info. */
	public Map getListParams(JSONObject moduleJson, JSONObject listInfoJson, Map requestParamMap) throws Exception {
		return requestParamCrossMapper(moduleJson, listInfoJson == null ? new JSONObject() : listInfoJson, requestParamMap);
	}

	/** Maps the list info of a call onto the parameters of the list request: start_index to from, row_count to limit. */
	protected Map requestParamCrossMapper(JSONObject moduleJson, JSONObject listInfoJson, Map requestParamMap) throws Exception {
		Map requestParamForWrapper = new HashMap();
		if (requestParamMap != null) {
			requestParamForWrapper.putAll(requestParamMap);
		}
		if (listInfoJson.has("start_index")) {
			requestParamForWrapper.put("from", String.valueOf(Integer.parseInt(listInfoJson.get("start_index").toString().trim()) - 1));
		}
		if (listInfoJson.has("row_count")) {
			requestParamForWrapper.put("limit", listInfoJson.get("row_count").toString().trim());
		}
		return requestParamForWrapper;
	}
}
