// Stand-in for the service-desk platform's ProjectTemplateHandler: the platform's own handling adds nothing to DefaultEntityHandler here.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class ProjectTemplateHandler extends DefaultEntityHandler {
    public ProjectTemplateHandler(Entity entity) {
        super(entity);
    }
}
