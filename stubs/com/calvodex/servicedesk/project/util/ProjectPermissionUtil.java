// Stand-in for the service-desk platform's ProjectPermissionUtil.
package com.calvodex.servicedesk.project.util;

public class ProjectPermissionUtil {
}
