// Stand-in for the service-desk platform's ReleaseTemplateHandler: the platform's own handling adds nothing to DefaultEntityHandler here.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class ReleaseTemplateHandler extends DefaultEntityHandler {
    public ReleaseTemplateHandler(Entity entity) {
        super(entity);
    }
}
