// Stand-in for the service-desk platform's RoleAssociationTransformer: the platform's own shaping adds nothing here.
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;

public class RoleAssociationTransformer extends EntityTransformer {
    public RoleAssociationTransformer(Entity entity) {
        super(entity);
    }
}
