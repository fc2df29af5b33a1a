/*
 * Wraps the project action with account handling. Before the parent runs, an AddNew submit that
 * carries persistentAccountId sets the thread-local account. Afterwards, for AddNew and
 * ViewProject, the project's account is looked up and stored in the session and the request. For
 * NewProject, a non-technician's requester account is placed in the session.
 */
package com.calvodex.servicedesk.project.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.project.form.ProjectForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPProjectAction extends ProjectAction {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response) throws Exception {

        SDRequestWrapper request = new SDRequestWrapper(req);
        // The same submitaction value drives the pre-step and both post-steps, so one request can
        // trigger the account setup and then the lookup.
        String submit = request.getParameter("submitaction");
        String persistentAccId = request.getParameter("persistentAccountId");
        // This runs before super.execute so that the parent works with this account already set.
        if("AddNew".equals(submit) && persistentAccId != null) {
            AccountUtil.getInstance().setThreadLocalAccount(Long.valueOf(persistentAccId));
        }

        ActionForward af = super.execute(mapping, form, req, response);

        if ("AddNew".equals(submit) || "ViewProject".equals(submit)) {
            // When the request carries no ProjectForm attribute after the parent runs, the account
            // lookup is skipped.
            ProjectForm projectForm = (ProjectForm) request.getAttribute("ProjectForm");
            if (projectForm != null) {
                Long projectId = projectForm.getProjectid();
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProjectAccMapping"));
                sql.addSelectColumn(Column.getColumn("ProjectAccMapping", "ACCOUNTID"));
                sql.addSelectColumn(Column.getColumn("ProjectAccMapping", "PROJECTID"));
                // 0: EQUAL
                sql.setCriteria(new Criteria(Column.getColumn("ProjectAccMapping", "PROJECTID"), projectId, 0));
                // Long.parseLong below requires accId to be a numeric string, so the project needs
                // a ProjectAccMapping row.
                String accId = DBUtilities.getInstance().getOneValue(RelationalAPI.getInstance().getSelectSQL(sql));
                req.getSession().setAttribute("WF_ACCOUNTID", accId);
                req.getSession().setAttribute("WF_PROJECTREQUEST_ACCOUNTID", accId);
                req.setAttribute("ProjectAccountName", AccountUtil.getInstance().getAccountName(Long.parseLong(accId)));
            }
        }

        if ("NewProject".equals(submit)) {
            Long userID = ServiceDeskUtil.getInstance().getUserId();
            if (!(ServiceDeskUtil.getInstance().isTechnicianCheck(userID))) {
                // Technicians do not have WF_ACCOUNTID set here.
                req.getSession().setAttribute("WF_ACCOUNTID", AccountUtil.getInstance().getRequesterAccount(userID).toString());
            }
        }
        return af;
    }
}
