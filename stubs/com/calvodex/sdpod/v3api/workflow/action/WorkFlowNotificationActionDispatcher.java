// Stand-in for the service-desk platform's WorkFlowNotificationActionDispatcher.
package com.calvodex.sdpod.v3api.workflow.action;

public class WorkFlowNotificationActionDispatcher {
}
