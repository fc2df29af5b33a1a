// Stand-in for the service-desk platform's RequestWorkFlowRuleUtil: workflow rule utilities for requests.
package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.utils.V3Overrides;

public class RequestWorkFlowRuleUtil extends WorkFlowRuleUtil {
    private static RequestWorkFlowRuleUtil instance;

    public static synchronized RequestWorkFlowRuleUtil getInstance() throws Exception {
        if (instance == null) {
            instance = (RequestWorkFlowRuleUtil) V3Overrides.newInstance(RequestWorkFlowRuleUtil.class);
        }
        return instance;
    }
}
