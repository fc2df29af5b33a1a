// Stand-in for the service-desk platform's CiRelationshipValidator: the platform's own checks add nothing here.
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

public class CiRelationshipValidator extends DefaultEntityValidator {
    public CiRelationshipValidator(Entity entity) {
        super(entity);
    }
}
