// Stand-in for the service-desk platform's APIReportUtil.
package com.calvodex.servicedesk.reports.apifw.utils;

public class APIReportUtil {
}
