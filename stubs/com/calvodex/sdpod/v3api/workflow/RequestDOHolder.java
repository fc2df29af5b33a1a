// Stand-in for the service-desk platform's RequestDOHolder.
package com.calvodex.sdpod.v3api.workflow;

public class RequestDOHolder {
}
