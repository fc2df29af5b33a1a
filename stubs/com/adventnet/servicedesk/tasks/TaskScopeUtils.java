// Stand-in for the service-desk platform's TaskScopeUtils.
package com.adventnet.servicedesk.tasks;

public class TaskScopeUtils {
}
