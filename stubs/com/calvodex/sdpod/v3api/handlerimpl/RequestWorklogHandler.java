// Stand-in for the service-desk platform's RequestWorklogHandler: the platform's own handling adds nothing to WorklogHandler here.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class RequestWorklogHandler extends WorklogHandler {
    public RequestWorklogHandler(Entity entity) {
        super(entity);
    }
}
