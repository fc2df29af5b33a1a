// Stand-in for the service-desk platform's RuleValidator: checks the variables a rule names.
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.rule.Variable;

public interface RuleValidator {
    boolean isVariableValid(Variable var);
}
