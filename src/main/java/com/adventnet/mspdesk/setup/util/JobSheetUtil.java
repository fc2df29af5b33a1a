package com.adventnet.mspdesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Job sheets: printable request templates (JobSheet: JOBSHEETID, JOBSHEET_NAME,
 * JOBSHEETDESCRIPTION, ISDEFAULT) whose $Table.COLUMN variables take the request's values, and
 * the fields shown in their column chooser (GlobalConfig category JobSheetFields).
 */
public class JobSheetUtil {

    private static final Logger LOGGER = Logger.getLogger(JobSheetUtil.class.getName());

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{?([A-Za-z_]+)\\.([A-Z_0-9]+)\\}?");

    private static JobSheetUtil instance = null;

    public static synchronized JobSheetUtil getInstance() {
        if (instance == null) {
            instance = new JobSheetUtil();
        }
        return instance;
    }

    /** The default job sheet, else the first one. */
    public Long getDefaultJobSheetId() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("JobSheet"));
        sq.addSelectColumn(Column.getColumn("JobSheet", "*"));
        sq.addSortColumn(new SortColumn(Column.getColumn("JobSheet", "ISDEFAULT"), false));
        sq.addSortColumn(new SortColumn(Column.getColumn("JobSheet", "JOBSHEETID"), true));
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        Object id = dobj.containsTable("JobSheet") ? dobj.getFirstValue("JobSheet", "JOBSHEETID") : null;
        return (id == null) ? null : Long.valueOf(id.toString());
    }

    /** The job sheet's row (the default one when the id is null). */
    public DataObject getJobSheetDO(Long jobSheetId) throws Exception {
        if (jobSheetId == null) {
            jobSheetId = getDefaultJobSheetId();
        }
        return DataAccessUtil.getInstance().get("JobSheet", new Criteria(Column.getColumn("JobSheet", "JOBSHEETID"), jobSheetId, QueryConstants.EQUAL));
    }

    public String getJobSheetDescription(Long jobSheetId) throws Exception {
        DataObject dobj = getJobSheetDO(jobSheetId);
        Object descr = dobj.containsTable("JobSheet") ? dobj.getFirstValue("JobSheet", "JOBSHEETDESCRIPTION") : null;
        return (descr == null) ? "" : descr.toString();
    }

    /** The user may print the request's job sheet when he may work on its account or owns it. */
    public Boolean isUserPermittedForJobSheetPrintWO(Long siteId, Long accountId, Long queueId, Long technicianId) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if (userId != null && userId.equals(technicianId)) {
            return Boolean.TRUE;
        }
        if (accountId == null) {
            accountId = AccountUtil.getInstance().getAccountForSite(siteId);
        }
        return accountId == null || AccountUtil.getInstance().isUserPermittedForAccount(accountId, "JobSheet");
    }

    /** Replaces each $Table.COLUMN (or ${Table.COLUMN}) with the request's value ("" when it has none). */
    public String replaceVariablesForJobSheet(String descr, DataObject requestDO, Long workOrderId, Long jobSheetId, HttpServletRequest request) throws Exception {
        if (descr == null) {
            return null;
        }
        Matcher matcher = VARIABLE.matcher(descr);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            Object value = null;
            if (requestDO != null && requestDO.containsTable(matcher.group(1))) {
                value = requestDO.getFirstValue(matcher.group(1), matcher.group(2));
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** Making a PDF needs a renderer this installation does not have: nothing is attached. */
    public JSONObject generatePDFAndAttach(Long requestId, String templateName, Object attachmentPath, Object userId, JSONArray cookies, Object options, String descr) {
        LOGGER.log(Level.INFO, "Job sheet PDF of request {0} not generated: no PDF renderer", requestId);
        return null;
    }

    private static String parameter(Long moduleId, String variable) {
        return moduleId + "_" + variable;
    }

    /** Selected and hidden fields of the module's variable: {"showList": [...], "hideList": [...]}. */
    public JSONObject getTemplateFields(Long moduleId, String variable) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "JobSheetFields", QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter(moduleId, variable), QueryConstants.EQUAL));
        DataObject dobj = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
        if (!dobj.containsTable("GlobalConfig")) {
            return new JSONObject().put("showList", new JSONArray()).put("hideList", new JSONArray());
        }
        return new JSONObject(dobj.getFirstValue("GlobalConfig", "PARAMVALUE").toString());
    }

    public void addOrUpdateTemplateFields(Long moduleId, String variable, String selectedList, String unSelectedList) throws Exception {
        String value = new JSONObject().put("showList", new JSONArray(selectedList)).put("hideList", new JSONArray(unSelectedList == null || "".equals(unSelectedList) ? "[]" : unSelectedList)).toString();
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "JobSheetFields", QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter(moduleId, variable), QueryConstants.EQUAL));
        DataObject dobj = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
        if (dobj.containsTable("GlobalConfig")) {
            Row row = dobj.getFirstRow("GlobalConfig");
            row.set("PARAMVALUE", value);
            dobj.updateRow(row);
            DataAccessUtil.getInstance().update(dobj);
        } else {
            dobj = DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("GlobalConfig");
            row.set("CATEGORY", "JobSheetFields");
            row.set("PARAMETER", parameter(moduleId, variable));
            row.set("PARAMVALUE", value);
            dobj.addRow(row);
            DataAccessUtil.getInstance().add(dobj);
        }
    }
}
