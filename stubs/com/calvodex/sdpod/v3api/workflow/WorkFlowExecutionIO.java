// Stand-in for the service-desk platform's WorkFlowExecutionIO.
package com.calvodex.sdpod.v3api.workflow;

public class WorkFlowExecutionIO {
}
