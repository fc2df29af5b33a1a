// Stand-in for the service-desk platform's SDPAPIConstants.
package com.calvodex.servicedesk.sdpapi.util;

public class SDPAPIConstants {
}
