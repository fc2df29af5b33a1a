// Stand-in for the service-desk platform's SDPAPIReferEntityUtil.
package com.calvodex.servicedesk.sdpapi.v2.util;

public class SDPAPIReferEntityUtil {
}
