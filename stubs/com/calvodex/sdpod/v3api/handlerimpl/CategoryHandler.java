// Stand-in for the service-desk platform's CategoryHandler: the platform's own handling adds nothing to DefaultEntityHandler here.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class CategoryHandler extends DefaultEntityHandler {
    public CategoryHandler(Entity entity) {
        super(entity);
    }
}
