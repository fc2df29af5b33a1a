// Stand-in for the service-desk platform's ActionDetail.
package com.calvodex.sdpod.v3api.workflow.action;

public class ActionDetail {
}
