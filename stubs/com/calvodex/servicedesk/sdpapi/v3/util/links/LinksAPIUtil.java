// Stand-in for the service-desk platform's LinksAPIUtil.
package com.calvodex.servicedesk.sdpapi.v3.util.links;

public class LinksAPIUtil {
}
