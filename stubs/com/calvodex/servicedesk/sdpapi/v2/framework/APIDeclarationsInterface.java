// Stand-in for the service-desk platform's APIDeclarationsInterface.
package com.calvodex.servicedesk.sdpapi.v2.framework;

public class APIDeclarationsInterface {
}
