// Stand-in for the service-desk platform's APIReportUtil.
package com.calvodex.servicedesk.reports.apifw.utils;

import org.json.JSONObject;

public class APIReportUtil {
    public JSONObject getAPIResponseObject(String subModuleName, JSONObject inputDataObj, Long userID, boolean isMetricsAPI, int row_count) throws Exception {
        return inputDataObj;
    }
}
