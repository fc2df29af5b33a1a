// Stand-in for the service-desk platform's ProjectHandler: the platform's own handling adds nothing to DefaultEntityHandler here.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class ProjectHandler extends DefaultEntityHandler {
    public ProjectHandler(Entity entity) {
        super(entity);
    }
}
