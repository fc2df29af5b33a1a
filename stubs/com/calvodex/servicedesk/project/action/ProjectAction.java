// Stand-in for the service-desk platform's ProjectAction: the projects page action. The project list
// (submitaction=ProjectList) puts the titles of the projects the user may see (ProjectDetails, restricted by
// ProjectPermissionUtil) in the request attribute projects.
package com.calvodex.servicedesk.project.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProjectAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if ("ProjectList".equals(request.getParameter("submitaction"))) {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ProjectDetails"));
            sq.addSelectColumn(Column.getColumn("ProjectDetails", "*"));
            sq.addSortColumn(new SortColumn(Column.getColumn("ProjectDetails", "PROJECTID"), true));
            ProjectPermissionUtil.getInstance().applyProjectRestriction(sq, ServiceDeskUtil.getInstance().getUserId(), "ProjectDetails");
            DataObject dobj = DataAccess.get(sq);
            List<Object> projects = new ArrayList<Object>();
            for (Iterator it = dobj.getRows("ProjectDetails"); it.hasNext(); ) {
                projects.add(((Row) it.next()).get("TITLE"));
            }
            request.setAttribute("projects", projects);
        }
        return mapping.findForward("projectPage");
    }
}
