// Stand-in for the service-desk platform's UserBeanValidator.
package com.calvodex.sdpod.v3api.entity.validator;

public class UserBeanValidator {
}
