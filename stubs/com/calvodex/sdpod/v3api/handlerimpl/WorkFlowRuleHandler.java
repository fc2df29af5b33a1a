// Stand-in for the service-desk platform's business rule handler: the meta info of a rule lists the attachment $variables its notification actions may use (RuleConfig, the MSP one in its place).
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;

import org.json.JSONObject;

public class WorkFlowRuleHandler extends DefaultEntityHandler {
    public WorkFlowRuleHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        return super.getMetaInfoFor(apiRequest).put("attachment_dollar_variables", RuleConfig.getInstance().getAttachmentDollarVariables());
    }
}
