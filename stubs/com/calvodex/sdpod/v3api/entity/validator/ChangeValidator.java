// Stand-in for the service-desk platform's ChangeValidator: the platform's own checks add nothing here.
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

public class ChangeValidator extends DefaultEntityValidator {
    public ChangeValidator(Entity entity) {
        super(entity);
    }
}
