// Stand-in for the service-desk platform's APIReportUtil: the reports API; the base passes the request input through.
package com.calvodex.servicedesk.reports.apifw.utils;

import org.json.JSONObject;

public class APIReportUtil {
    public JSONObject getAPIResponseObject(String subModuleName, JSONObject inputDataObj, Long userID, boolean isMetricsAPI, int row_count) throws Exception {
        return inputDataObj;
    }
}
