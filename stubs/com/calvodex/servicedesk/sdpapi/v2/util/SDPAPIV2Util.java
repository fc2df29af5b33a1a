// Stand-in for the service-desk platform's SDPAPIV2Util: utilities of the API calls (set-up of a call, an entity's input served as request parameters); the util class used is named in sdpapi-modules.properties.
package com.calvodex.servicedesk.sdpapi.v2.util;

import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.APIDeclarationsInterface;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import javax.servlet.http.HttpServletRequestWrapper;

public class SDPAPIV2Util {

	private static Logger logger = Logger.getLogger(SDPAPIV2Util.class.getName());

	private static SDPAPIV2Util v2Util = null;

	/**
	 * The API's v2 util: the class named "v2util" in sdpapi-modules.properties (through its own getInstance()), else
	 * this class. Its declarations util is the one the refer-entity lookups resolve through.
	 */
	public static synchronized SDPAPIV2Util getInstance() {
		if (v2Util == null) {
			String utilClass = SDPAPIUtil.getRegistry().getProperty("v2util");
			if (utilClass != null) {
				try {
					v2Util = (SDPAPIV2Util) Class.forName(utilClass.trim()).getMethod("getInstance").invoke(null);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Unable to create the API util " + utilClass, e);
				}
			}
			if (v2Util == null) {
				v2Util = new SDPAPIV2Util();
			}
			try {
				APIReferEntityUtil.apiDeclUtil = v2Util.getDeclarationsUtilInstance();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to get the declarations util", e);
			}
		}
		return v2Util;
	}

	/** Sets up an API call before it runs (the product's own context of the call); the platform has none. */
	public void handleRequestForMSP(HttpServletRequest request, SDPAPIForm apiForm) throws Exception {
	}

	/** The declarations util of the API; the platform's own is not here. */
	public APIDeclarationsInterface getDeclarationsUtilInstance() throws Exception {
		return null;
	}

	/** Wraps the call's request so that the entity's input fields are read as its parameters. */
	public SDRequestWrapper getInputAsRequestWrapper(final Map inputMap, SDPAPIForm apiForm) throws Exception {
		HttpServletRequestWrapper inputRequest = new HttpServletRequestWrapper(apiForm.getRequest()) {
			@Override
			public String getParameter(String name) {
				if (inputMap != null && inputMap.containsKey(name) && inputMap.get(name) != null) {
					return String.valueOf(inputMap.get(name));
				}
				return super.getParameter(name);
			}
		};
		return new SDRequestWrapper(inputRequest);
	}
}
