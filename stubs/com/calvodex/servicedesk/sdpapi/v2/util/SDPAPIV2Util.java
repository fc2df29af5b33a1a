// Stand-in for the service-desk platform's SDPAPIV2Util.
package com.calvodex.servicedesk.sdpapi.v2.util;

public class SDPAPIV2Util {
}
