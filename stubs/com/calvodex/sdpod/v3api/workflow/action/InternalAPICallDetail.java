// Stand-in for the service-desk platform's InternalAPICallDetail.
package com.calvodex.sdpod.v3api.workflow.action;

public class InternalAPICallDetail {
}
