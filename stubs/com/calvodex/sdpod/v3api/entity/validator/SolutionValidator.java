// Stand-in for the service-desk platform's SolutionValidator: the platform's own checks add nothing here.
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

public class SolutionValidator extends DefaultEntityValidator {
    public SolutionValidator(Entity entity) {
        super(entity);
    }
}
