// Stand-in for the service-desk platform's AdminEntityHandler: the platform's own handling adds nothing to DefaultEntityHandler here.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class AdminEntityHandler extends DefaultEntityHandler {
    public AdminEntityHandler(Entity entity) {
        super(entity);
    }
}
