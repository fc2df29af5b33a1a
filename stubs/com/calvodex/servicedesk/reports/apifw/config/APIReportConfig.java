// Stand-in for the service-desk platform's APIReportConfig: the site and account filters of the report API request
// the current thread serves.
package com.calvodex.servicedesk.reports.apifw.config;

public class APIReportConfig {
    private static APIReportConfig instance = new APIReportConfig();
    private static final ThreadLocal<APIReportConfig> CURRENT = ThreadLocal.withInitial(APIReportConfig::new);
    private String filterSiteID;
    private String filterAccountID;

    public static APIReportConfig getInstance() {
        return instance;
    }

    /** The config of the report request being served. */
    public APIReportConfig getAPIReportConfig() {
        return CURRENT.get();
    }

    public void setFilterSiteID(String filterSiteID) {
        this.filterSiteID = filterSiteID;
    }

    public void setFilterAccountID(String filterAccountID) {
        this.filterAccountID = filterAccountID;
    }

    public String getFilterAccountID() {
        return filterAccountID;
    }

    public String getFilterSiteID() {
        return filterSiteID;
    }
}
