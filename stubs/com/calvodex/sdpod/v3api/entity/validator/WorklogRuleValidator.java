// Stand-in for the service-desk platform's WorklogRuleValidator: checks the variables a worklog rule names.
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;

public class WorklogRuleValidator extends DefaultEntityValidator implements RuleValidator {
    protected String ruleContext;

    public WorklogRuleValidator(Entity entity, EntityBeanObject beanObject, String ruleContext) {
        super(entity);
        this.ruleContext = ruleContext;
    }

    public String getRuleContext() {
        return ruleContext;
    }

    /** A variable is valid when it names a field of the entity. */
    public boolean isVariableValid(Variable var) {
        return entity != null && entity.getFieldByName(var.getName()) != null;
    }
}
