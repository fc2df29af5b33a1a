// Stand-in for the service-desk platform's SDPAPIListUtil.
package com.calvodex.servicedesk.sdpapi.v2.framework;

public class SDPAPIListUtil {
}
