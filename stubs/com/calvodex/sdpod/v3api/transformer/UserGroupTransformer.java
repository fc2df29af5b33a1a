// Stand-in for the service-desk platform's UserGroupTransformer: the platform's own shaping adds nothing here.
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;

public class UserGroupTransformer extends EntityTransformer {
    public UserGroupTransformer(Entity entity) {
        super(entity);
    }
}
