// Stand-in for the service-desk platform's AssetReplenishmentValidator.
package com.calvodex.sdpod.v3api.entity.validator;

public class AssetReplenishmentValidator {
}
