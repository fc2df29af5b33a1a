// Stand-in for the service-desk platform's AnnouncementValidator: the platform's own checks add nothing here.
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

public class AnnouncementValidator extends DefaultEntityValidator {
    public AnnouncementValidator(Entity entity) {
        super(entity);
    }
}
