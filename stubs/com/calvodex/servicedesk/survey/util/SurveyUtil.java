// Stand-in for the service-desk platform's SurveyUtil.
package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.SelectQuery;
import org.json.JSONObject;

public class SurveyUtil {
    private static SurveyUtil instance = new SurveyUtil();

    public static SurveyUtil getInstance() {
        return instance;
    }

    // TODO-H MSPHdDashBoardUtil.java:132 decl
    public SelectQuery selectResponses(Long id, Long[] longs, Long id2, Long id3, Long[] longs4, Long[] longs5, Long[] longs6, int num, int num8) {
        return null;
    }

    // TODO-H MSPHdDashBoardUtil.java:140 decl
    public JSONObject getReportChart(SelectQuery selectQuery) {
        return new JSONObject();
    }
}
