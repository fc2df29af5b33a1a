/*
 * Extends the validation of request business rule actions. After the base checks, a rule whose
 * events include anything other than created has its actions passed to a check that rejects
 * account field updates. Event names are lowercased first, so a rule with only Created or CREATED
 * events skips that check. An empty event list skips it too, because allMatch is true on an empty
 * stream.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.util.MSPRequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

public class MSPRequestBusinessRuleValidator extends RequestBusinessRuleValidator {

    public MSPRequestBusinessRuleValidator(Entity entity) {
        super(entity);
    }

    @Override
    protected void validateActionsArray(Map<String, FieldDiff> diff, WFRuleBean currentWFRuleBean, APIRequest apiRequest, JSONArray actions, RuleConfig ruleConfig) throws Exception 
    {
        super.validateActionsArray(diff, currentWFRuleBean, apiRequest, actions, ruleConfig);

        ArrayList<String> eventNames = WorkFlowRuleUtil.getEventNamesAsList(currentWFRuleBean.getEvents());
        if(!eventNames.stream().map(String::toLowerCase).allMatch(eventName -> ("created".equals(eventName))))
        {
        	MSPRequestWorkFlowRuleUtil.getInstance().throwErrorIfAccountFieldUpdateAction(actions, apiRequest);
        }
    }    
}
