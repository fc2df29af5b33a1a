// Stand-in for the service-desk platform's ProjectValidator: the platform's own checks add nothing here.
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

public class ProjectValidator extends DefaultEntityValidator {
    public ProjectValidator(Entity entity) {
        super(entity);
    }
}
