// Stand-in for the service-desk platform's CommonSurveyUtil: surveys (table Survey_Main) and the requests they are
// sent for (WorkOrder).
package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class CommonSurveyUtil {
    /** The plain default: every survey is valid. */
    public boolean validSurveyObject(JSONObject surveyObj) throws Exception {
        return true;
    }

    public SelectQuery getSurveySelectQuery() throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Survey_Main"));
        sq.addSelectColumn(Column.getColumn("Survey_Main", "*"));
        return sq;
    }

    public SelectQuery getSurveyDOSQL(Long sID, String match) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Survey_Main"));
        sq.addSelectColumn(Column.getColumn("Survey_Main", "*"));
        if (sID != null) {
            sq.setCriteria(new Criteria(Column.getColumn("Survey_Main", "SURVEYID"), sID, 0));
        }
        return sq;
    }

    /** The survey's row (Survey_Main) in the data object as JSON: its id and its columns by their lower-case names. */
    public JSONObject getSurveyJSONFromDO(Long sID, DataObject surveyDO, String match, int forAdmin) throws Exception {
        JSONObject survey = new JSONObject().put("id", sID);
        Row row = surveyDO.getRow("Survey_Main", new Criteria(Column.getColumn("Survey_Main", "SURVEYID"), sID, 0));
        for (String column : row == null ? new ArrayList<String>() : row.getColumns()) {
            survey.put(column.toLowerCase(), row.get(column));
        }
        return survey;
    }

    public JSONArray getGlobalCriteriaValue(String criteria, String siteName) throws Exception {
        return new JSONArray();
    }

    public JSONArray getCriteriaValues(int id, int surveyGroupID) throws Exception {
        return new JSONArray();
    }

    public SelectQuery getSurveyWOSelectQuery(Long ticketID) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        if (ticketID != null) {
            sq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), ticketID, 0));
        }
        return sq;
    }

    public DataObject getDOForFilteredSurveyList() throws Exception {
        return DataAccess.get(getSurveySelectQuery());
    }

    public DataObject getMatchingSurveyDOForNew(Long woID) throws Exception {
        return DataAccess.get(getSurveySelectQuery());
    }

    public Criteria getCountCritForSurvey(Criteria surveyCrit, Row sRow, boolean isServiceSurvey, Long requesterID, Long ownerID) throws Exception {
        return surveyCrit;
    }

    public void updateSurveyCountMap(Long surveyID, Long userID, Long startTime, AtomicLong count, int mode) {
    }

    public SelectQuery getPeriodicUserList(Long queryID, Long surveyID) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Survey_Main"));
        sq.addSelectColumn(Column.getColumn("Survey_Main", "*"));
        if (surveyID != null) {
            sq.setCriteria(new Criteria(Column.getColumn("Survey_Main", "SURVEYID"), surveyID, 0));
        }
        return sq;
    }

    public String getSurveyWebUrl(Long woID, Long requesterID) throws Exception {
        return null;
    }

    /** The link a requester follows to answer the survey for a request: the survey page (getSurveyWebUrl) naming both. */
    public String getSurveyLink(Long surveyID, Long woID, Long requesterID) throws Exception {
        return getSurveyWebUrl(woID, requesterID) + "?surveyID=" + surveyID + "&woID=" + woID;
    }

    /** Whether the notification of the request's closing already carries its survey: not by default. */
    public boolean checkifSurveySentinReqCloseNotify(Long ticketID) throws Exception {
        return false;
    }

    public boolean isLoginRequiredForSurvey() throws Exception {
        return false;
    }

    /** Whether the survey page is refused to the viewer of a link for the user given (a forward that says why); the plain default: shown (null). */
    public com.calvodex.servicedesk.mvc.ActionForward showSurveyBasedOnLogin(Long userID, javax.servlet.http.HttpServletRequest request, com.calvodex.servicedesk.mvc.ActionMapping mapping) throws Exception {
        return null;
    }

    /** Every queue that is not deleted (QueueDefinition), as {id, name}. */
    public JSONArray getAllQueue() throws Exception {
        JSONArray queues = new JSONArray();
        for (Object[] r : SDQueryUtil.rows("SELECT QUEUEID, QUEUENAME FROM QueueDefinition WHERE ISDELETED IS NULL OR ISDELETED = FALSE ORDER BY QUEUEID")) {
            queues.put(new JSONObject().put("id", r[0]).put("name", r[1]));
        }
        return queues;
    }

    /** Every user group (UserGroups), as {id, text}. */
    public JSONArray getUserGroupList() throws Exception {
        JSONArray groups = new JSONArray();
        for (Object[] r : SDQueryUtil.rows("SELECT ID, NAME FROM UserGroups ORDER BY NAME")) {
            groups.put(new JSONObject().put("id", r[0]).put("text", r[1]));
        }
        return groups;
    }

    /** Whether the data object holds a row of the table that meets the criteria. */
    public boolean isTableRowPresentForCriteria(DataObject dataObject, Criteria criteria, String tableName) throws Exception {
        return dataObject != null && dataObject.getRow(tableName, criteria) != null;
    }

    public StringBuilder criteriaToString(Criteria crit) throws Exception {
        return new StringBuilder(String.valueOf(crit));
    }

    public JSONArray getAllCriteriaValues() throws Exception {
        return new JSONArray();
    }

    public JSONObject getCriteriaJsonObject(Criteria crit, String comp) throws Exception {
        return new JSONObject();
    }

    protected static List<String> tableNames = new ArrayList<>();

    protected static ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
}
