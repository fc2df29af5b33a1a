// Stand-in for the service-desk platform's CachedEntityHandler: the platform's own handling adds nothing to DefaultEntityHandler here.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class CachedEntityHandler extends DefaultEntityHandler {
    public CachedEntityHandler(Entity entity) {
        super(entity);
    }
}
