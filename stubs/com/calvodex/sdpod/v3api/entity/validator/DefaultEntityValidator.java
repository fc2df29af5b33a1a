// Stand-in for the service-desk platform's DefaultEntityValidator.
package com.calvodex.sdpod.v3api.entity.validator;

public class DefaultEntityValidator {
}
