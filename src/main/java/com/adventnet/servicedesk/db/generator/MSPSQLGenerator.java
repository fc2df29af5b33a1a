/*
 * Reads the account settings of a list view. getParamMap loads the parameter map for a servlet
 * from MSPXMLConfig, and the two readers take that map and accept a null map. The readers do not
 * use servletName.
 */
package com.adventnet.servicedesk.db.generator;

import com.adventnet.servicedesk.util.MSPXMLConfig;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The account settings of a list view, from its MSPXMLConfig entry: the parameters of the view,
 * the session attribute that holds its account id ("sessionAttribute"), and whether the view is
 * restricted by site rather than by account ("siteRestricted").
 */
public class MSPSQLGenerator {

	public static Map getParamMap(String servletName, HttpServletRequest request) throws Exception {
		return MSPXMLConfig.getParamsMap(servletName, request);
	}

	public static String getSessionAttribute(String servletName, Map paramMap) {
		// A null map or a missing key gives null; any other value is returned through toString.
		Object attribute = paramMap == null ? null : paramMap.get("sessionAttribute");
		return attribute == null ? null : attribute.toString();
	}

	public static boolean isSiteRestricted(String servletName, Map paramMap) {
		// Only a value whose string form is 'true', in any case, counts. A missing key becomes the
		// string 'null', which parses as false.
		return paramMap != null && Boolean.parseBoolean(String.valueOf(paramMap.get("siteRestricted")));
	}
}
