// Stand-in for the service-desk platform's SurveyUtil: survey responses (table Survey_Response_Main) for reports, of the
// users given (the other filters are not kept in that table).
package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import org.json.JSONObject;

public class SurveyUtil {
    private static SurveyUtil instance = new SurveyUtil();

    public static SurveyUtil getInstance() {
        return instance;
    }

    public SelectQuery selectResponses(Long surveyId, Long[] userIds, Long from, Long to, Long[] siteIds, Long[] groupIds, Long[] technicianIds, int start, int count) {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Survey_Response_Main"));
        sq.addSelectColumn(Column.getColumn("Survey_Response_Main", "*"));
        if (userIds != null && userIds.length > 0) {
            sq.setCriteria(new Criteria(Column.getColumn("Survey_Response_Main", "USERID"), userIds, 8));
        }
        return sq;
    }

    public JSONObject getReportChart(SelectQuery query) {
        JSONObject chart = new JSONObject();
        try {
            com.adventnet.persistence.DataObject dobj = com.adventnet.persistence.DataAccess.get(query);
            chart.put("responses", dobj.size("Survey_Response_Main"));
        } catch (Exception e) {
            chart.put("responses", 0);
        }
        return chart;
    }
}
