// Stand-in for the service-desk platform's ProjectUtil: projects (table ProjectDetails).
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.form.ProjectForm;

import java.util.HashMap;
import java.util.Hashtable;

public class ProjectUtil {
    protected SelectQuery getProjectTitleMapSQL(Long projectStatus, HashMap projectToTime, Long endTime, Long startTime) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ProjectDetails"));
        sq.addSelectColumn(Column.getColumn("ProjectDetails", "*"));
        return sq;
    }

    public void updateProjectToDB(DataObject dob, ProjectForm presentForm, SDRequestWrapper request) throws Exception {
    }

    public ProjectForm addProjectToDB(ProjectForm projectForm, SDRequestWrapper request) throws Exception {
        return projectForm;
    }

    public DataObject ignoreNullEntries(DataObject dob, ProjectForm projectForm) throws Exception {
        return dob;
    }

    public Hashtable getProjectDBTOJForm() throws Exception {
        return new Hashtable();
    }

    public SelectQueryImpl getProjectSelectQuery() throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ProjectDetails"));
        sq.addSelectColumn(Column.getColumn("ProjectDetails", "*"));
        return sq;
    }
}
