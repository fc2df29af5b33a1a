// Stand-in for the service-desk platform's APIReportConfig.
package com.calvodex.servicedesk.reports.apifw.config;

public class APIReportConfig {
    // TODO-H MSPReportDataUtil.java:105 stmt
    public void setFilterSiteID(String name) {
    }

    // TODO-H MSPReportDataUtil.java:108 stmt
    public void setFilterAccountID(String name) {
    }

    private static APIReportConfig instance = new APIReportConfig();

    public static APIReportConfig getInstance() {
        return instance;
    }

    // TODO-H MSPAPIReportUtil.java:73 decl
    public String getFilterAccountID() {
        return null;
    }

    // TODO-H MSPAPIReportUtil.java:82 decl
    public String getFilterSiteID() {
        return null;
    }

    // TODO-H MSPAPIReportUtil.java:56 decl
    public APIReportConfig getAPIReportConfig() {
        return null;
    }
}
