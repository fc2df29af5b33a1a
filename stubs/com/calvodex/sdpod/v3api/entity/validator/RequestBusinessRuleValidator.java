// Stand-in for the service-desk platform's RequestBusinessRuleValidator.
package com.calvodex.sdpod.v3api.entity.validator;

public class RequestBusinessRuleValidator {
}
