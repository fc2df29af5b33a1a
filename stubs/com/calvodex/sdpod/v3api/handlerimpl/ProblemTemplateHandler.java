// Stand-in for the service-desk platform's ProblemTemplateHandler: the platform's own handling adds nothing to DefaultEntityHandler here.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class ProblemTemplateHandler extends DefaultEntityHandler {
    public ProblemTemplateHandler(Entity entity) {
        super(entity);
    }
}
