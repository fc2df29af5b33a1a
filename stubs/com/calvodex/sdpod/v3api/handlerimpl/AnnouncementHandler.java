// Stand-in for the service-desk platform's AnnouncementHandler: the platform's own handling adds nothing to DefaultEntityHandler here.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class AnnouncementHandler extends DefaultEntityHandler {
    public AnnouncementHandler(Entity entity) {
        super(entity);
    }
}
