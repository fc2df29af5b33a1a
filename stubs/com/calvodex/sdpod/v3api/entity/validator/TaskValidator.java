// Stand-in for the service-desk platform's TaskValidator: the platform's own checks add nothing here.
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

public class TaskValidator extends DefaultEntityValidator {
    public TaskValidator(Entity entity) {
        super(entity);
    }
}
