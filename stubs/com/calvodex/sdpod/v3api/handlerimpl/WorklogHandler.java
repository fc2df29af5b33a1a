// Stand-in for the service-desk platform's WorklogHandler: the platform's own handling adds nothing to DefaultEntityHandler here.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class WorklogHandler extends DefaultEntityHandler {
    public WorklogHandler(Entity entity) {
        super(entity);
    }
}
