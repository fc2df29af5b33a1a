// Stand-in for the service-desk platform's ProjectUtil.
package com.calvodex.servicedesk.project.util;

public class ProjectUtil {
}
