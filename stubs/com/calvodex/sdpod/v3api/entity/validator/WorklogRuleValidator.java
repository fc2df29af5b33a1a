// Stand-in for the service-desk platform's WorklogRuleValidator.
package com.calvodex.sdpod.v3api.entity.validator;

public class WorklogRuleValidator {
}
