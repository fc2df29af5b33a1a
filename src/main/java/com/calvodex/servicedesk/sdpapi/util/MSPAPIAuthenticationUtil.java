/*
 * Checks a call's method and path against the allowed list, which is read from the global settings
 * on every call and not cached.
 */
package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Which v1 API calls stay open while unsecure API calls are restricted: the global setting
 * "AllowedAPIs" of category "APIV1" (or "APIV3"), a comma separated list of "METHOD /path" entries,
 * where a path matches every path it begins.
 */
public class MSPAPIAuthenticationUtil {

	private static MSPAPIAuthenticationUtil instance = null;

	public synchronized static MSPAPIAuthenticationUtil getInstance() {
		if (instance == null) {
			instance = new MSPAPIAuthenticationUtil();
		}
		return instance;
	}

	public boolean isAllowedAPI(String path, String method, boolean isV3) throws Exception {
		String allowed = GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowedAPIs", isV3 ? "APIV3" : "APIV1");
		if (allowed == null || path == null) {
			return false;
		}
		// Each entry is trimmed and split at its first whitespace. The method matches ignoring
		// case, and the path matches by prefix: "GET /api/v1/requests" allows get on
		// /api/v1/requests/5. An entry without a space never matches.
		for (String entry : allowed.split(",")) {
			String[] parts = entry.trim().split("\\s+", 2);
			if (parts.length == 2 && parts[0].equalsIgnoreCase(method) && path.startsWith(parts[1])) {
				return true;
			}
		}
		return false;
	}
}
