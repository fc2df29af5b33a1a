// Stand-in for the service-desk platform's SDPAPIUtil.
package com.calvodex.servicedesk.v3api.utils;

public class SDPAPIUtil {
}
