// Stand-in for the service-desk platform's ChangeWorklogHandler: the platform's own handling adds nothing to WorklogHandler here.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class ChangeWorklogHandler extends WorklogHandler {
    public ChangeWorklogHandler(Entity entity) {
        super(entity);
    }
}
