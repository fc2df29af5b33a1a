// Stand-in for the service-desk platform's SDPAPIForm.
package com.calvodex.servicedesk.sdpapi.v2.form;

public class SDPAPIForm {
}
