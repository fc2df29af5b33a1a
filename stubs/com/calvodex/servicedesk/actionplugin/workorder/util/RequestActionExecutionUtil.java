// Stand-in for the service-desk platform's RequestActionExecutionUtil.
package com.calvodex.servicedesk.actionplugin.workorder.util;

public class RequestActionExecutionUtil {
}
