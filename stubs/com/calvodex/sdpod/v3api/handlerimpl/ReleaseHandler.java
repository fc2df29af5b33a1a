// Stand-in for the service-desk platform's ReleaseHandler: the platform's own handling adds nothing to DefaultEntityHandler here.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class ReleaseHandler extends DefaultEntityHandler {
    public ReleaseHandler(Entity entity) {
        super(entity);
    }
}
