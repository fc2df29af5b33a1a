// Stand-in for the service-desk platform's RequestWorkFlowRuleUtil.
package com.calvodex.sdpod.v3api.workflow.util;

public class RequestWorkFlowRuleUtil {
}
