// Stand-in for the service-desk platform's RequestNotificationActionDispatcher.
package com.calvodex.sdpod.v3api.workflow.action;

public class RequestNotificationActionDispatcher {
}
