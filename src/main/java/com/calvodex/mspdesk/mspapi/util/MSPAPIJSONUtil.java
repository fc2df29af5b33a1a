/*
 * Reads and writes the json form directly with org.json, and builds the login reply. One lazily
 * made instance is shared, and populateUserAuthRoles assembles its tree and hands it to write, so
 * the reply is compact json text.
 */
package com.calvodex.mspdesk.mspapi.util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/** The json form of the v1 API. */
public class MSPAPIJSONUtil extends MSPAPIFormatUtil {

	private static MSPAPIJSONUtil jsonUtil = null;

	protected MSPAPIJSONUtil() {
	}

	public synchronized static MSPAPIJSONUtil getInstance() {
		if (jsonUtil == null) {
			jsonUtil = new MSPAPIJSONUtil();
		}
		return jsonUtil;
	}

	protected JSONObject parse(String data) throws Exception {
		return new JSONObject(data);
	}

	protected String write(JSONObject output) {
		return output.toString();
	}

	/** The login reply: the technician's details and roles, and the role code the mobile client sends back. */
	public String populateUserAuthRoles(ArrayList userRoles, HashMap technicianDetails, int roleCode) {
		JSONObject op = newOutput("Success", "Authentication successful", "LOGIN");
		JSONObject details = new JSONObject();
		for (Object key : technicianDetails.keySet()) {
			details.put(String.valueOf(key), toValue(technicianDetails.get(key)));
		}
		JSONObject permissions = new JSONObject();
		permissions.put("roles", toValue(userRoles));
		permissions.put("rolecode", String.valueOf(roleCode));
		details.put("permissions", permissions);
		op.put("details", details);
		return write(new JSONObject().put("operation", op));
	}
}
