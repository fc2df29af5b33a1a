// Stand-in for the service-desk platform's ProjectUtil: projects (table ProjectDetails) on the projects screen. The form
// and the tables meet through getProjectDBTOJForm ("Table:COLUMN" -> form property): a project is added or saved from the
// form (ignoreNullEntries may drop rows first), and shown by reading it with getProjectSelectQuery into the form.
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.form.ProjectForm;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProjectUtil {
    private static ProjectUtil instance;

    /** The edition's class (v3api-overrides.properties). */
    public static synchronized ProjectUtil getInstance() throws Exception {
        if (instance == null) {
            instance = (ProjectUtil) com.calvodex.sdpod.v3api.utils.V3Overrides.newInstance(ProjectUtil.class);
        }
        return instance;
    }

    protected SelectQuery getProjectTitleMapSQL(Long projectStatus, HashMap projectToTime, Long endTime, Long startTime) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ProjectDetails"));
        sq.addSelectColumn(Column.getColumn("ProjectDetails", "*"));
        return sq;
    }

    /** The titles by id of the projects the user may see (getProjectTitleMapSQL, restricted by ProjectPermissionUtil). */
    public Map<Long, String> getProjectTitleMap(Long projectStatus, HashMap projectToTime, Long endTime, Long startTime) throws Exception {
        SelectQuery sq = getProjectTitleMapSQL(projectStatus, projectToTime, endTime, startTime);
        sq.addSortColumn(new SortColumn(Column.getColumn("ProjectDetails", "PROJECTID"), true));
        ProjectPermissionUtil.getInstance().applyProjectRestriction(sq, ServiceDeskUtil.getInstance().getUserId(), "ProjectDetails");
        Map<Long, String> titles = new LinkedHashMap<Long, String>();
        for (Iterator it = DataAccess.get(sq).getRows("ProjectDetails"); it.hasNext(); ) {
            Row project = (Row) it.next();
            titles.put(project.getLong("PROJECTID"), project.getString("TITLE"));
        }
        return titles;
    }

    /** Writes the rows: the project's ProjectDetails row by its id; the rows of another table replace the project's rows there. */
    public void updateProjectToDB(DataObject dob, ProjectForm presentForm, SDRequestWrapper request) throws Exception {
        for (Object key : getProjectDBTOJForm().keySet()) {
            String table = key.toString().split(":")[0];
            if (!"ProjectDetails".equals(table) && dob.containsTable(table)) {
                SDQueryUtil.execute("DELETE FROM " + table + " WHERE PROJECTID = ?", presentForm.getProjectid());
            }
        }
        DataAccess.update(dob);
    }

    /** Adds the project of the form; without an account row, the project is of the thread's account. Answers the form with its id. */
    public ProjectForm addProjectToDB(ProjectForm projectForm, SDRequestWrapper request) throws Exception {
        DataObject dob = ignoreNullEntries(getProjectDOFromForm(projectForm), projectForm);
        Long projectId = (Long) dob.getFirstValue("ProjectDetails", "PROJECTID");
        if (!dob.containsTable("ProjectAccMapping") && MSPThreadLocal.getAccountId() != 0L) {
            Row account = new Row("ProjectAccMapping");
            account.set("PROJECTID", projectId);
            account.set("ACCOUNTID", MSPThreadLocal.getAccountId());
            dob.addRow(account);
        }
        DataAccess.add(dob);
        projectForm.setProjectid(projectId);
        return projectForm;
    }

    public DataObject ignoreNullEntries(DataObject dob, ProjectForm projectForm) throws Exception {
        return dob;
    }

    public Hashtable getProjectDBTOJForm() throws Exception {
        Hashtable dbToJForm = new Hashtable();
        dbToJForm.put("ProjectDetails:TITLE", "Title");
        return dbToJForm;
    }

    public SelectQueryImpl getProjectSelectQuery() throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ProjectDetails"));
        sq.addSelectColumn(Column.getColumn("ProjectDetails", "*"));
        return sq;
    }

    /** One row per table of getProjectDBTOJForm with the form's values: the project's own (a new one without an id) updates it. */
    public DataObject getProjectDOFromForm(ProjectForm projectForm) throws Exception {
        DataObject dob = DataAccess.constructDataObject();
        Row project = new Row("ProjectDetails");
        if (projectForm.getProjectid() != null) {
            project.set("PROJECTID", projectForm.getProjectid());
        }
        dob.updateRow(project);
        Map.Entry entry;
        for (Iterator it = getProjectDBTOJForm().entrySet().iterator(); it.hasNext(); ) {
            entry = (Map.Entry) it.next();
            String[] tableAndColumn = entry.getKey().toString().split(":");
            Row row = dob.getRow(tableAndColumn[0]);
            if (row == null) {
                row = new Row(tableAndColumn[0]);
                row.set("PROJECTID", project.get("PROJECTID"));
                dob.addRow(row);
            }
            Object value = projectForm.getClass().getMethod("get" + entry.getValue()).invoke(projectForm);
            if (value != null) {
                row.set(tableAndColumn[1], value);
            }
        }
        return dob;
    }

    /** Fills the form from its project's rows (getProjectSelectQuery) through getProjectDBTOJForm. */
    public void fillProjectForm(ProjectForm projectForm) throws Exception {
        SelectQueryImpl sq = getProjectSelectQuery();
        sq.setCriteria(new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectForm.getProjectid(), QueryConstants.EQUAL));
        DataObject dob = DataAccess.get(sq);
        for (Iterator it = getProjectDBTOJForm().entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            String[] tableAndColumn = entry.getKey().toString().split(":");
            Object value = dob.containsTable(tableAndColumn[0]) ? dob.getFirstValue(tableAndColumn[0], tableAndColumn[1]) : null;
            for (Method setter : projectForm.getClass().getMethods()) {
                if (setter.getName().equals("set" + entry.getValue()) && value != null) {
                    setter.invoke(projectForm, setter.getParameterTypes()[0] == String.class ? value.toString() : value);
                }
            }
        }
    }
}
