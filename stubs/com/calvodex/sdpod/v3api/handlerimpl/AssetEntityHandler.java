// Stand-in for the service-desk platform's AssetEntityHandler: the platform's own handling adds nothing to DefaultEntityHandler here.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class AssetEntityHandler extends DefaultEntityHandler {
    public AssetEntityHandler(Entity entity) {
        super(entity);
    }
}
