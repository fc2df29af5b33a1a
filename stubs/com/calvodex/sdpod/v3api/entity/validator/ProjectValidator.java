// Stand-in for the service-desk platform's ProjectValidator.
package com.calvodex.sdpod.v3api.entity.validator;

public class ProjectValidator {
}
