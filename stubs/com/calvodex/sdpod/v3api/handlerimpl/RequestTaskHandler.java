// Stand-in for the service-desk platform's RequestTaskHandler: the platform's own handling adds nothing to DefaultEntityHandler here.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class RequestTaskHandler extends DefaultEntityHandler {
    public RequestTaskHandler(Entity entity) {
        super(entity);
    }
}
