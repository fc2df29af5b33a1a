// Stand-in for the service-desk platform's SolutionValidator.
package com.calvodex.sdpod.v3api.entity.validator;

public class SolutionValidator {
}
