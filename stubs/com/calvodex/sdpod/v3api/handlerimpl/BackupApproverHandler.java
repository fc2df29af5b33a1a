// Stand-in for the service-desk platform's BackupApproverHandler: the platform's own handling adds nothing to DefaultEntityHandler here.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class BackupApproverHandler extends DefaultEntityHandler {
    public BackupApproverHandler(Entity entity) {
        super(entity);
    }
}
