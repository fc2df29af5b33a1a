/*
 * Extends the project permission checks with account scoping. isUserPermittedTo adds denials that
 * apply only to requesters, then defers to the parent. getProjectRestrictionCriteria adds an IN
 * filter of project ids, which getAccessibleProjectsCriteria builds by running a scoped
 * ProjectDetails query. A single shared instance is created lazily by getInstance.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.servicedesk.common.util.PermissionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

public class MSPProjectPermissionUtil extends ProjectPermissionUtil{

    private static MSPProjectPermissionUtil mspProjectPermissionUtil = null;
    private static Logger logger = Logger.getLogger(MSPProjectPermissionUtil.class.getName());

    public static MSPProjectPermissionUtil getInstance() throws Exception {
        if(mspProjectPermissionUtil == null) {
            mspProjectPermissionUtil = new MSPProjectPermissionUtil();
        }
        return mspProjectPermissionUtil;
    }

    @Override
    public Boolean isUserPermittedTo(Long userId, String action, Long projectId, Long milestoneOwner, Long taskOwner) throws Exception {

        // extra validations only for requesters; everyone else goes straight to the parent check
        if(!ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
            // For example, a requester who is outside the project's account and is not one of its
            // members gets false. Being in the account or being a member lets the parent decide.
            if (projectId != null) {
                Long accountID = (Long) MSPProjectUtil.getInstance().getProjectAccountDMap(new Long[]{projectId}).get(projectId);
                if (!MSPProjectUtil.getInstance().validateRequesterAndAccount(userId, accountID) && !PermissionUtil.getInstance().getProjectMembers(projectId, null).contains(userId)) { //If User is neither in same account and Not a project member then there will be no access to this project at all
                    return false;
                }
            } else if("ViewAllProjects".equals(action)) {
                return false;
            }
        }
        return super.isUserPermittedTo(userId,action,projectId,milestoneOwner,taskOwner);
    }

    /**
     * Only technicians can get true, and only when their default project role holds
     * ViewAllProjects. Requesters always get false. The user is taken from the API context, not
     * from a parameter.
     */
    public boolean checkAccessForViewAllProjects() throws Exception {
        boolean viewAll = false;
        Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        if (ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
            Long defaultRole = HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userId);
            viewAll = PermissionUtil.getInstance().checkRoleTOPermisson(defaultRole, "ViewAllProjects");
        }
        return viewAll;
    }

    @Override
    protected Criteria getProjectRestrictionCriteria(SelectQuery sql, Long userid, String baseTableName) throws Exception {

        // The parent's criteria and the accessible-projects filter are anded, so a project must
        // pass both. When the parent returns null, the accessible filter is used alone.
        Criteria projectCrit = super.getProjectRestrictionCriteria(sql, userid, baseTableName);
        Criteria projectCrit1 = getAccessibleProjectsCriteria(userid, baseTableName);
        projectCrit = projectCrit == null ? projectCrit1 : projectCrit.and(projectCrit1);
        return projectCrit;
    }

    /**
     * Runs a database query on every call to collect the project ids visible under an account
     * scope. It returns an IN criteria on PROJECTID of baseTableName.
     */
    public Criteria getAccessibleProjectsCriteria(Long userid,String baseTableName) throws Exception {
        SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("ProjectDetails"));
        sql1.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
        String accountID;
        // Technicians outside an API request are scoped by the value held in MSPThreadLocal.
        // Requesters and all API requests use the fixed value "0".
        if (ServiceDeskUtil.getInstance().isTechnicianCheck(userid)  && APIContext.getAPIRequest()==null) {
            accountID = (String) MSPThreadLocal.get().get("1"); // Current Account ID
        }else{
            accountID = "0"; //Filtering only accessible accounts for requesters/API requests
        }
        MSPProjectUtil.getInstance().modifyProjectScopeSQL(sql1, accountID);
        DataObject dob = DataAccessUtil.getInstance().get(sql1);
        ArrayList projectList = new ArrayList();
        // Each PROJECTID is read as a Long into the list that becomes the IN values.
        Iterator itr = dob.getRows("ProjectDetails");
        while (itr.hasNext()) {
            projectList.add(((Row) itr.next()).getLong("PROJECTID"));
        }
        // 8: IN
        return new Criteria(Column.getColumn(baseTableName, "PROJECTID"), projectList.toArray(), 8);
    }
}
