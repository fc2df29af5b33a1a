// Stand-in for the service-desk platform's WorkOrderTransformer: the platform's own shaping adds nothing here.
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;

public class WorkOrderTransformer extends EntityTransformer {
    public WorkOrderTransformer(Entity entity) {
        super(entity);
    }
}
