// Stand-in for the service-desk platform's ProblemValidator.
package com.calvodex.sdpod.v3api.entity.validator;

public class ProblemValidator {
}
