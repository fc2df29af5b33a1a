// Stand-in for the service-desk platform's SCTemplateSLAAssociationHandler: the platform's own handling adds nothing to DefaultEntityHandler here.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class SCTemplateSLAAssociationHandler extends DefaultEntityHandler {
    public SCTemplateSLAAssociationHandler(Entity entity) {
        super(entity);
    }
}
