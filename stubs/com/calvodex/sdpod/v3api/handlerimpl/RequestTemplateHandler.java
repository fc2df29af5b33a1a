// Stand-in for the service-desk platform's RequestTemplateHandler: the platform's own handling adds nothing to DefaultEntityHandler here.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class RequestTemplateHandler extends DefaultEntityHandler {
    public RequestTemplateHandler(Entity entity) {
        super(entity);
    }
}
