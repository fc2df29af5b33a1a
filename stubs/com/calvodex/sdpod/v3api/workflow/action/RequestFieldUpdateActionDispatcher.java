// Stand-in for the service-desk platform's RequestFieldUpdateActionDispatcher.
package com.calvodex.sdpod.v3api.workflow.action;

public class RequestFieldUpdateActionDispatcher {
}
