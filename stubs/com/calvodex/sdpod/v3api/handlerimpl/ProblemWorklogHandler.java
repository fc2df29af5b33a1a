// Stand-in for the service-desk platform's ProblemWorklogHandler: the platform's own handling adds nothing to WorklogHandler here.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class ProblemWorklogHandler extends WorklogHandler {
    public ProblemWorklogHandler(Entity entity) {
        super(entity);
    }
}
