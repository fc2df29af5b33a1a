// Stand-in for the service-desk platform's SDPAPIUtil.
package com.calvodex.servicedesk.sdpapi.util;

public class SDPAPIUtil {
}
