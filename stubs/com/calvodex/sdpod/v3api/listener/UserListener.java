// Stand-in for the service-desk platform's user listener: once a user (requester, technician) is written, UserAPIUtil's handleAfterDBOperations, then the user's partial data kept for references to him is refreshed (or dropped with him).
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

public class UserListener implements EntityListener {
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        UserAPIUtil.getInstance().handleAfterDBOperations(event);
        if (event.new_beanobj != null) {
            UserAPIUtil.getInstance().addOrUpdateUserPartialDataToUserLRUCache(event.new_beanobj);
        } else if (event.old_ro_beanobj != null) {
            UserAPIUtil.getInstance().deleteUserPartialDataToUserLRUCache(event.old_ro_beanobj.getId(), null);
        }
    }
}
