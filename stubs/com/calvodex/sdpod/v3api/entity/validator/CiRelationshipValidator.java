// Stand-in for the service-desk platform's CiRelationshipValidator.
package com.calvodex.sdpod.v3api.entity.validator;

public class CiRelationshipValidator {
}
