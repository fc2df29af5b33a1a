// Stand-in for the service-desk platform's SDPAPIConstants: the v1 API's constants (the MSP subclass adds its own).
package com.calvodex.servicedesk.sdpapi.util;

public class SDPAPIConstants {
}
