// Stand-in for the service-desk platform's TaskValidator.
package com.calvodex.sdpod.v3api.entity.validator;

public class TaskValidator {
}
