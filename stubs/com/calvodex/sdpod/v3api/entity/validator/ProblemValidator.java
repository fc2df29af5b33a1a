// Stand-in for the service-desk platform's ProblemValidator: the platform's own checks add nothing here.
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

public class ProblemValidator extends DefaultEntityValidator {
    public ProblemValidator(Entity entity) {
        super(entity);
    }
}
