// Stand-in for the service-desk platform's SDPAPIException: the failure of a v1 API operation, whose message is sent back to the caller.
package com.calvodex.servicedesk.sdpapi;

public class SDPAPIException extends Exception {

	public SDPAPIException(String message) {
		super(message);
	}
}
