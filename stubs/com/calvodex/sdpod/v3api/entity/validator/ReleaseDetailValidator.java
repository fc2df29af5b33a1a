// Stand-in for the service-desk platform's ReleaseDetailValidator.
package com.calvodex.sdpod.v3api.entity.validator;

public class ReleaseDetailValidator {
}
