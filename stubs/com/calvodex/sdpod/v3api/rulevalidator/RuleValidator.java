// Stand-in for the service-desk platform's RuleValidator.
package com.calvodex.sdpod.v3api.rulevalidator;

public class RuleValidator {
}
