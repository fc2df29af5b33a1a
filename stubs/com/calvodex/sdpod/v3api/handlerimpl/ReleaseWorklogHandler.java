// Stand-in for the service-desk platform's ReleaseWorklogHandler: the platform's own handling adds nothing to WorklogHandler here.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class ReleaseWorklogHandler extends WorklogHandler {
    public ReleaseWorklogHandler(Entity entity) {
        super(entity);
    }
}
