// Stand-in for the service-desk platform's WorkFlowRuleUtil.
package com.calvodex.sdpod.v3api.workflow.util;

public class WorkFlowRuleUtil {
}
