// Stand-in for the service-desk platform's TaskScopeUtils: whether the signed-in user may see an entity's tasks and
// worklogs: technicians may, others may not.
package com.adventnet.servicedesk.tasks;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class TaskScopeUtils {
    private static TaskScopeUtils instance = new TaskScopeUtils();

    public static TaskScopeUtils getInstance() {
        return instance;
    }

    public boolean userAllowedToViewEntity(String entity, Long entityId) {
        return ServiceDeskUtil.getInstance().isTechnician();
    }
}
