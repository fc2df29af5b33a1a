// Stand-in for the service-desk platform's SurveyViewAction: the survey screen; "mode" picks the operation (a survey is checked
// and loaded through the edition's survey utility, which also lists the surveys of the screen's account, the queues, user
// groups and criteria values offered to a survey's criteria), its queries come from the list-view registry (surveyRequests:
// the requests answered). Without a mode, a requester's survey link (surveyID, woID) opens the survey to fill.
package com.calvodex.servicedesk.survey.action;

import com.adventnet.client.view.web.ListViewAction;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.survey.util.CommonSurveyUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyViewAction {

    public SurveyViewAction() throws Exception {
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String mode = request.getParameter("mode");
        if (mode == null && request.getParameter("surveyID") != null) {
            return fillSurvey(mapping, request);
        }
        String data = request.getParameter("data");
        JSONObject input = data == null ? new JSONObject() : new JSONObject(data);
        JSONObject result = null;
        if ("addTemplate".equals(mode)) {
            result = new JSONObject().put("templateId", addTemplate(input));
        } else if ("addSurvey".equals(mode)) {
            try {
                result = new JSONObject().put("surveyId", addSurvey(input));
            } catch (Exception e) {
                result = new JSONObject().put("status", "failure").put("message", e.getMessage());
            }
        } else if ("loadSurvey".equals(mode)) {
            result = loadSurvey(Long.valueOf(request.getParameter("surveyId")), request.getParameter("woID"));
        } else if ("loadTemplate".equals(mode)) {
            result = loadTemplate(Long.valueOf(request.getParameter("templateId")));
        } else if ("surveyList".equals(mode)) {
            result = new JSONObject().put("surveys", new JSONArray());
            for (Iterator it = surveyUtil().getDOForFilteredSurveyList().getRows("Survey_Main"); it.hasNext(); ) {
                result.getJSONArray("surveys").put(((Row) it.next()).get("SURVEYID"));
            }
        } else if ("queues".equals(mode)) {
            result = new JSONObject().put("queues", surveyUtil().getAllQueue());
        } else if ("userGroups".equals(mode)) {
            result = new JSONObject().put("userGroups", surveyUtil().getUserGroupList());
        } else if ("criteriaValues".equals(mode)) {
            String criteria = request.getParameter("criteria");
            result = new JSONObject().put("values", criteria == null ? surveyUtil().getAllCriteriaValues() : surveyUtil().getGlobalCriteriaValue(criteria, request.getParameter("siteName")));
        } else if ("surveyRequests".equals(mode)) {
            SelectQueryImpl sq = createSelectQuery();
            boolean withAccount = sq.getTableList().contains(Table.getTable("AccountDefinition"));
            if (withAccount) {
                sq.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME"));
            }
            CVTableModelImpl model = new CVTableModelImpl(sq);
            JSONArray requests = new JSONArray();
            for (int r = 0; r < model.getTotalRecordsCount(); r++) {
                requests.put(new JSONObject().put("id", model.getValueAt(r, 0)).put("account", withAccount ? model.getValueAt(r, 1) : null));
            }
            result = new JSONObject().put("requests", requests);
        } else if ("reportChart".equals(mode) || "responseView".equals(mode)) {
            SelectQuery sq = "reportChart".equals(mode) ? getSelectQueryForReportChart(input) : getSelectQueryForResponseView(input);
            CVTableModelImpl model = new CVTableModelImpl(sq);
            result = new JSONObject().put("count", model.getTotalRecordsCount());
        }
        if (result != null) {
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            response.getWriter().print(result.toString());
            return null;
        }
        return mapping.findForward("showSurvey");
    }

    /** The edition's survey utility (util-classes.properties SURVEY_UTIL). */
    private static CommonSurveyUtil surveyUtil() {
        return (CommonSurveyUtil) ServiceDeskUtil.getUtilClassInstance("SURVEY_UTIL", null);
    }

    /** Adds a survey (Survey_Main) the survey utility finds valid and answers its id. */
    private Long addSurvey(JSONObject surveyObj) throws Exception {
        if (!surveyUtil().validSurveyObject(surveyObj)) {
            throw new Exception("The survey is not valid");
        }
        DataObject surveyDO = DataAccess.constructDataObject();
        Row surveyRow = new Row("Survey_Main");
        surveyDO.addRow(surveyRow);
        return persistSurveyDO(surveyObj, surveyDO, surveyRow);
    }

    /** The survey as the survey utility reads it; for a request (woID), with the link its requester answers it at. */
    private JSONObject loadSurvey(Long sID, String woID) throws Exception {
        CommonSurveyUtil util = surveyUtil();
        JSONObject survey = util.getSurveyJSONFromDO(sID, DataAccess.get(util.getSurveyDOSQL(sID, null)), null, 1);
        if (woID != null) {
            survey.put("survey_url", util.getSurveyLink(sID, Long.valueOf(woID), null));
        }
        return survey;
    }

    /**
     * The survey page a requester's link opens (surveyID, woID): the survey utility may refuse the viewer first
     * (showSurveyBasedOnLogin, for the request's requester); a link whose request is not closed, or whose survey is not
     * one for that request (getMatchingSurveyDOForNew), is refused; else the survey is shown, or the answer posted
     * ("result") is kept as the requester's response for the request (Survey_Response_Main, SurveyResponseRequestMapping).
     */
    private ActionForward fillSurvey(ActionMapping mapping, HttpServletRequest request) throws Exception {
        CommonSurveyUtil util = surveyUtil();
        Long sID = Long.valueOf(request.getParameter("surveyID"));
        Long woID = Long.valueOf(request.getParameter("woID"));
        Long requesterID = SDQueryUtil.longValue("SELECT REQUESTERID FROM WorkOrder WHERE WORKORDERID = ?", woID);
        ActionForward refused = util.showSurveyBasedOnLogin(requesterID, request, mapping);
        if (refused != null) {
            return refused;
        }
        Object status = SDQueryUtil.value("SELECT d.STATUSNAME FROM WorkOrderStates s JOIN StatusDefinition d ON d.STATUSID = s.STATUSID WHERE s.WORKORDERID = ?", woID);
        Criteria ofSurvey = new Criteria(Column.getColumn("Survey_Main", "SURVEYID"), sID, QueryConstants.EQUAL);
        if (!"Closed".equals(status) || util.getMatchingSurveyDOForNew(woID).getRow("Survey_Main", ofSurvey) == null) {
            request.setAttribute("message", new SDResourceBundle(request).getString("sdp.admin.survey.fillsurvey.invalidurl"));
        } else if ("POST".equals(request.getMethod()) && request.getParameter("result") != null) {
            Row answer = new Row("Survey_Response_Main");
            answer.set("USERID", requesterID);
            answer.set("RESULT", Long.valueOf(request.getParameter("result")));
            answer.set("RESPONSETIME", System.currentTimeMillis());
            DataAccess.add(answer);
            Row ofRequest = new Row("SurveyResponseRequestMapping");
            ofRequest.set("WORKORDERID", woID);
            ofRequest.set("RESPONSEID", answer.get("RESPONSEID"));
            DataAccess.add(ofRequest);
            request.setAttribute("responseId", answer.get("RESPONSEID"));
        } else {
            request.setAttribute("survey", util.getSurveyJSONFromDO(sID, DataAccess.get(util.getSurveyDOSQL(sID, null)), null, 0));
        }
        return mapping.findForward("showSurvey");
    }

    /** Writes the survey's rows and answers its id. */
    protected Long persistSurveyDO(JSONObject surveyObj, DataObject surveyDO, Row surveyRow) throws Exception {
        DataAccess.add(surveyDO);
        return (Long) surveyRow.get("SURVEYID");
    }

    /** Writes the template's row (Survey_Templates, the id it carries or a new one) and answers its id. */
    public Long addTemplate(JSONObject templateObj) throws Exception {
        DataObject templateDO = DataAccess.constructDataObject();
        Row templateRow = new Row("Survey_Templates");
        if (templateObj.has("id")) {
            templateRow.set("TEMPLATEID", templateObj.getLong("id"));
        }
        templateDO.addRow(templateRow);
        templateDO = DataAccess.add(templateDO);
        return (Long) templateDO.getFirstValue("Survey_Templates", "TEMPLATEID");
    }

    public JSONObject loadTemplate(Long tempID) throws Exception {
        return new JSONObject().put("id", tempID);
    }

    void updateHistoryAndStartSurvey(Long sID, JSONObject surveyObj, Long status_id, String updateString) throws Exception {
    }

    public SelectQuery getSelectQueryForReportChart(JSONObject reportObj) throws Exception {
        return ListViewAction.getSelectQuery("SurveyResponses");
    }

    public SelectQuery getSelectQueryForResponseView(JSONObject reportObj) throws Exception {
        return ListViewAction.getSelectQuery("SurveyResponses");
    }

    protected SelectQueryImpl createSelectQuery() throws Exception {
        return (SelectQueryImpl) ListViewAction.getSelectQuery("SurveyRequests");
    }
}
