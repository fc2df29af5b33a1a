// Stand-in for the service-desk platform's RequestMaintenanceValidator.
package com.calvodex.sdpod.v3api.entity.validator;

public class RequestMaintenanceValidator {
}
