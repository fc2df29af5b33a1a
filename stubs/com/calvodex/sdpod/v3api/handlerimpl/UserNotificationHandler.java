// Stand-in for the service-desk platform's UserNotificationHandler: the platform's own handling adds nothing to DefaultEntityHandler here.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class UserNotificationHandler extends DefaultEntityHandler {
    public UserNotificationHandler(Entity entity) {
        super(entity);
    }
}
