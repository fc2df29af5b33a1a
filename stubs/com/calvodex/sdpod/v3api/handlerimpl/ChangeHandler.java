// Stand-in for the service-desk platform's ChangeHandler: the platform's own handling adds nothing to DefaultEntityHandler here.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class ChangeHandler extends DefaultEntityHandler {
    public ChangeHandler(Entity entity) {
        super(entity);
    }
}
