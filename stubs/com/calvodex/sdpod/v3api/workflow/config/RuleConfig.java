// Stand-in for the service-desk platform's RuleConfig: the workflow settings of each module.
package com.calvodex.sdpod.v3api.workflow.config;

import com.calvodex.sdpod.v3api.utils.V3Overrides;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RuleConfig {
    private static RuleConfig instance;
    protected Map<String, WorkFlowConfig> entityConfigMap = new HashMap<>();
    protected JSONArray attachmentDollarVariables = new JSONArray();

    public static synchronized RuleConfig getInstance() throws Exception {
        if (instance == null) {
            instance = (RuleConfig) V3Overrides.newInstance(RuleConfig.class);
            // The request module's business rules; its settings are the plain defaults (no extra $variables).
            instance.initWorkFlowConfig(new WorkFlowConfig("request"), new JSONObject(), WorkFlowConfig.WorkFlowType.BUSINESS_RULE);
        }
        return instance;
    }

    protected void initWorkFlowConfig(WorkFlowConfig workflowConfig, JSONObject ruleConfigJSON, WorkFlowConfig.WorkFlowType workFlowType) throws Exception {
        if (ruleConfigJSON != null && ruleConfigJSON.has("attachment_dollar_variables")) {
            workflowConfig.attachment_dollar_variables = ruleConfigJSON.getJSONArray("attachment_dollar_variables");
        }
    }

    public JSONArray getAttachmentDollarVariables() {
        return attachmentDollarVariables;
    }
}
