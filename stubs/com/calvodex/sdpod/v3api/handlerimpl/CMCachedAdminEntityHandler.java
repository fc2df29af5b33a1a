// Stand-in for the service-desk platform's CMCachedAdminEntityHandler: the platform's own handling adds nothing to CachedEntityHandler here.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class CMCachedAdminEntityHandler extends CachedEntityHandler {
    public CMCachedAdminEntityHandler(Entity entity) {
        super(entity);
    }
}
