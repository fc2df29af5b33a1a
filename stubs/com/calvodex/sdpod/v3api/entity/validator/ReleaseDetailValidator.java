// Stand-in for the service-desk platform's ReleaseDetailValidator: the platform's own checks add nothing here.
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

public class ReleaseDetailValidator extends DefaultEntityValidator {
    public ReleaseDetailValidator(Entity entity) {
        super(entity);
    }
}
