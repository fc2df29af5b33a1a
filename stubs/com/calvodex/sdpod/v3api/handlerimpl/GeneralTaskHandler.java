// Stand-in for the service-desk platform's GeneralTaskHandler: the platform's own handling adds nothing to DefaultEntityHandler here.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class GeneralTaskHandler extends DefaultEntityHandler {
    public GeneralTaskHandler(Entity entity) {
        super(entity);
    }
}
