// Stand-in for the service-desk platform's ReportDataUtil.
package com.calvodex.servicedesk.reports.data;

public class ReportDataUtil {
}
