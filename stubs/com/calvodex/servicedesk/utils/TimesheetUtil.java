// Stand-in for the service-desk platform's TimesheetUtil.
package com.calvodex.servicedesk.utils;

public class TimesheetUtil {
}
