// Stand-in for the service-desk platform's SDPAPIReferEntityUtil: allowed values of the refer-entity fields of the API; the platform's own refer entities are not here, so they have none. The class used is named in sdpapi-modules.properties.
package com.calvodex.servicedesk.sdpapi.v2.util;

import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIReferEntityUtil {

	private static Logger logger = Logger.getLogger(SDPAPIReferEntityUtil.class.getName());

	private static SDPAPIReferEntityUtil referEntityUtil = null;

	/** The refer-entity util: the class named "referentityutil" in sdpapi-modules.properties (through its own getInstance()), else this class. */
	public static synchronized SDPAPIReferEntityUtil getInstance() {
		if (referEntityUtil == null) {
			String utilClass = SDPAPIUtil.getRegistry().getProperty("referentityutil");
			if (utilClass != null) {
				try {
					referEntityUtil = (SDPAPIReferEntityUtil) Class.forName(utilClass.trim()).getMethod("getInstance").invoke(null);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Unable to create the refer-entity util " + utilClass, e);
				}
			}
			if (referEntityUtil == null) {
				referEntityUtil = new SDPAPIReferEntityUtil();
			}
		}
		return referEntityUtil;
	}

	public JSONArray getReferEntityAllowedValues(String referEntityType, SDPBaseForm apiForm) throws Exception {
		return new JSONArray();
	}

	/** Turns an id to name map into [{"id": .., "name": ..}, ...]. */
	protected JSONArray restructureAllowedValuesJson(Map idNameMap) throws Exception {
		JSONArray allowedValues = new JSONArray();
		if (idNameMap == null) {
			return allowedValues;
		}
		for (Iterator it = idNameMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			JSONObject value = new JSONObject();
			value.put("id", String.valueOf(entry.getKey()));
			value.put("name", entry.getValue());
			allowedValues.put(value);
		}
		return allowedValues;
	}
}
