// Stand-in for the service-desk platform's AssetReplenishmentValidator: the platform's own checks add nothing here.
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

public class AssetReplenishmentValidator extends DefaultEntityValidator {
    public AssetReplenishmentValidator(Entity entity) {
        super(entity);
    }
}
