// Stand-in for the service-desk platform's ChangeTemplateHandler: the platform's own handling adds nothing to DefaultEntityHandler here.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class ChangeTemplateHandler extends DefaultEntityHandler {
    public ChangeTemplateHandler(Entity entity) {
        super(entity);
    }
}
