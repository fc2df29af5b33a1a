// Stand-in for the service-desk platform's ProblemHandler: the platform's own handling adds nothing to DefaultEntityHandler here.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class ProblemHandler extends DefaultEntityHandler {
    public ProblemHandler(Entity entity) {
        super(entity);
    }
}
