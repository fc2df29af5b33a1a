// Stand-in for the service-desk platform's SDInputValidations.
package com.calvodex.servicedesk.sdpapi.v2.framework;

public class SDInputValidations {
}
