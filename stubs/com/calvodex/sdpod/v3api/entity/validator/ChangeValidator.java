// Stand-in for the service-desk platform's ChangeValidator.
package com.calvodex.sdpod.v3api.entity.validator;

public class ChangeValidator {
}
