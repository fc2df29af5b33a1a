// Stand-in for the service-desk platform's RequestBusinessRuleValidator: checks the actions of a request business rule.
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;

import java.util.Map;

import org.json.JSONArray;

public class RequestBusinessRuleValidator extends DefaultEntityValidator {
    public RequestBusinessRuleValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        if (currentBean instanceof WFRuleBean && currentBean.optJSONArray("actions") != null) {
            // Each action as a bean of the wfaction entity (WFActionBean).
            JSONArray given = currentBean.getJSONArray("actions");
            JSONArray actions = new JSONArray();
            Entity actionEntity = Entity.getByName("wfaction");
            for (int i = 0; i < given.length(); i++) {
                actions.put(EntityBeanObject.getNewBeanObject(actionEntity, given.getJSONObject(i)));
            }
            currentBean.put("actions", actions);
            validateActionsArray(diff, (WFRuleBean) currentBean, apiRequest, actions, RuleConfig.getInstance());
        }
        return super.validate(diff, currentBean, apiRequest);
    }

    protected void validateActionsArray(Map<String, FieldDiff> diff, WFRuleBean currentWFRuleBean, APIRequest apiRequest, JSONArray actions, RuleConfig ruleConfig) throws Exception {
    }
}
