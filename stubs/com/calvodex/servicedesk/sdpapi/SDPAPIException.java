// Stand-in for the service-desk platform's SDPAPIException.
package com.calvodex.servicedesk.sdpapi;

public class SDPAPIException {
}
