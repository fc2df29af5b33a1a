/*
 * Lazily creates, on the first getInstance call, the single shared instance of a class
 * implementing APIDeclarationsInterface. The method is synchronized, so concurrent first calls
 * still share one object.
 */
package com.calvodex.servicedesk.sdpapi.v2.util;

import com.calvodex.servicedesk.sdpapi.v2.framework.APIDeclarationsInterface;

/**
 * The MSP declarations util of the v2 API, which MSPAPIV2Util and MSPAPIReferEntityUtil resolve
 * declarations through. One shared instance.
 */
public class MSPAPIDeclarationsUtil implements APIDeclarationsInterface {

	private static MSPAPIDeclarationsUtil declarationsUtil = null;

	public static synchronized MSPAPIDeclarationsUtil getInstance() {
		if (declarationsUtil == null) {
			declarationsUtil = new MSPAPIDeclarationsUtil();
		}
		return declarationsUtil;
	}
}
