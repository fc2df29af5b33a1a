// Stand-in for the service-desk platform's WorklogValidator.
package com.calvodex.sdpod.v3api.entity.validator;

public class WorklogValidator {
}
