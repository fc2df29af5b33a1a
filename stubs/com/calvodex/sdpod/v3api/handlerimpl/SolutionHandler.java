// Stand-in for the service-desk platform's SolutionHandler: the platform's own handling adds nothing to DefaultEntityHandler here.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class SolutionHandler extends DefaultEntityHandler {
    public SolutionHandler(Entity entity) {
        super(entity);
    }
}
