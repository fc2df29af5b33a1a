// Stand-in for the service-desk platform's user listener: once a user (requester, technician) is written, UserAPIUtil's handleAfterDBOperations.
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

public class UserListener implements EntityListener {
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        UserAPIUtil.getInstance().handleAfterDBOperations(event);
    }
}
