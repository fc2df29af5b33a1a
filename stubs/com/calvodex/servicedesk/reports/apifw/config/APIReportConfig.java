// Stand-in for the service-desk platform's APIReportConfig.
package com.calvodex.servicedesk.reports.apifw.config;

public class APIReportConfig {
}
