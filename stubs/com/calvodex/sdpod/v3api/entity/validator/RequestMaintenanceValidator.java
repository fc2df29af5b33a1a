// Stand-in for the service-desk platform's RequestMaintenanceValidator: the platform's own checks add nothing here.
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

public class RequestMaintenanceValidator extends DefaultEntityValidator {
    public RequestMaintenanceValidator(Entity entity) {
        super(entity);
    }
}
