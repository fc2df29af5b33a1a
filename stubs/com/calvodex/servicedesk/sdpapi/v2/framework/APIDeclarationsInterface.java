// Stand-in for the service-desk platform's APIDeclarationsInterface: what a v2 API declarations util offers (the MSP util implements it).
package com.calvodex.servicedesk.sdpapi.v2.framework;

public interface APIDeclarationsInterface {
}
