// Stand-in for the service-desk platform's APIReferEntityUtil: the shared refer-entity lookups of the v2 API, holding the declarations util they resolve through.
package com.calvodex.servicedesk.sdpapi.v2.util;

import com.calvodex.servicedesk.sdpapi.v2.framework.APIDeclarationsInterface;

public class APIReferEntityUtil {

	/** The declarations util the refer-entity lookups resolve through. */
	public static APIDeclarationsInterface apiDeclUtil = null;
}
