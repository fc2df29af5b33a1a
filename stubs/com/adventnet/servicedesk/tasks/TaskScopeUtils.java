// Stand-in for the service-desk platform's TaskScopeUtils.
package com.adventnet.servicedesk.tasks;

public class TaskScopeUtils {
    private static TaskScopeUtils instance = new TaskScopeUtils();

    public static TaskScopeUtils getInstance() {
        return instance;
    }

    // TODO-H MSPChangeWorklogHandler.java:40 bool
    public boolean userAllowedToViewEntity(String name, Long id) {
        return false;
    }
}
