/*
 * Extends the base project utility so that project reads and writes follow the account a project
 * is mapped to in the ProjectAccMapping table. Listing queries get an inner join to that mapping
 * plus account or membership criteria. The detail query gets a left join, and its account column
 * is mapped onto the form's AccountId field. Add and update first store a requester's own account
 * in the thread-local map under key "1" before delegating to the base class. The other methods
 * give yes/no checks that a requester, site, department or entity belongs to an account, and build
 * criteria that limit project members to users of the project's account or the MSP organization
 * account.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.MSPUserAPIUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.config.MSPProjectConfigUtil;
import com.calvodex.servicedesk.project.form.MSPProjectForm;
import com.calvodex.servicedesk.project.form.ProjectForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPProjectUtil extends ProjectUtil {

    /**
     * A single shared instance, created on the first getInstance call; getInstance is synchronized
     * so concurrent first calls still create only one.
     */
    private static MSPProjectUtil mspProjectUtil = null;
    private static Logger logger = Logger.getLogger(MSPProjectUtil.class.getName());

    public static synchronized MSPProjectUtil getInstance() throws Exception {
        if (mspProjectUtil == null) {
            mspProjectUtil = new MSPProjectUtil();
        }
        return mspProjectUtil;
    }

    @Override
    protected SelectQuery getProjectTitleMapSQL(Long projectStatus, HashMap projectToTime, Long endTime, Long startTime) throws Exception {
        SelectQuery sql = super.getProjectTitleMapSQL(projectStatus, projectToTime, endTime, startTime);
        // Reads the account from the thread-local slot "1", the same slot
        // setThreadLocalAccountforRequester fills; a null or "0" value makes modifyProjectScopeSQL
        // skip the single-account filter.
        String accId = (String) MSPThreadLocal.get().get("1");
        modifyProjectScopeSQL(sql, accId);
        return sql;
    }

    @Override
    public void updateProjectToDB(DataObject dob, ProjectForm presentForm, SDRequestWrapper request) throws Exception {
        // Runs before super so the base update already sees the requester's account in the
        // thread-local map; for non-requesters the map is left as it was.
        setThreadLocalAccountforRequester();
        super.updateProjectToDB(dob, presentForm, request);
    }

    @Override
    public ProjectForm addProjectToDB(ProjectForm projectForm, SDRequestWrapper request) throws Exception {
        setThreadLocalAccountforRequester();
        return super.addProjectToDB(projectForm, request);
    }

    @Override
    public DataObject ignoreNullEntries(DataObject dob, ProjectForm projectForm) throws Exception {
        dob = super.ignoreNullEntries(dob, projectForm);
        // The cast relies on the form being an MSPProjectForm, the type getProjectForm creates;
        // any other ProjectForm type throws ClassCastException here.
        MSPProjectForm mspprojectForm = (MSPProjectForm) projectForm;
        // With no account on the form, the ProjectAccMapping rows are deleted from the data object
        // using no criteria, so the returned object carries no account mapping.
        if (mspprojectForm.getAccountId() == null) {
            dob.deleteRows("ProjectAccMapping", (Criteria) null);
        }
        return dob;
    }

    private void setThreadLocalAccountforRequester() throws Exception {
        Long loggedInUserId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        if (UserAdminUtil.getInstance().isRequester(loggedInUserId)) {
            HashMap map = MSPThreadLocal.get();
            Long accId = AccountUtil.getInstance().getRequesterAccount(loggedInUserId);
            // Stored as a String because modifyProjectScopeSQL reads the slot as a String and
            // parses it back with Long.valueOf.
            map.put("1", Long.toString(accId));
            MSPThreadLocal.set(map);
        }
    }

    /* A technician working in a specific account sees only that account's projects.
     * Otherwise, without permission to view all projects, the user sees the projects
     * he is a member of and the projects of his accounts.
     */
    public void modifyProjectScopeSQL(SelectQuery sql, String accId) throws Exception {
        Criteria crit = sql.getCriteria();
        List tableList = (ArrayList) sql.getTableList();
        // The join is added only when the mapping table is not already in the query, which avoids
        // joining it twice; being an inner join, it drops projects that have no account mapping
        // from scoped results.
        if (!tableList.contains(Table.getTable("ProjectAccMapping"))) {
            sql.addJoin(new Join("ProjectDetails", "ProjectAccMapping", new String[]{"PROJECTID"}, new String[]{"PROJECTID"}, Join.INNER_JOIN));
        }
        // Technician case. For example, accId "12" merges ACCOUNTID = 12 into the existing
        // criteria, whatever projects the user is a member of.
        if (ServiceDeskUtil.getInstance().isTechnician() && accId != null && !"0".equals(accId)) {
            crit = APIFrameworkUtil.mergeCriteria(crit, new Criteria(Column.getColumn("ProjectAccMapping", "ACCOUNTID"), Long.valueOf(accId), QueryConstants.EQUAL));
        } else if (!MSPProjectPermissionUtil.getInstance().checkAccessForViewAllProjects()) {
            // Without view-all permission, the filter becomes PROJECTID IN (the user's member
            // projects) OR ACCOUNTID IN (the user's accounts). For example, a member of projects 5
            // and 7 with account 3 gets PROJECTID IN (5,7) OR ACCOUNTID IN (3).
            Vector vect = DBUtilities.getInstance().getResultVector("ProjectMembers", new Criteria(Column.getColumn("ProjectMembers", "USERID"), ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), QueryConstants.EQUAL), "PROJECTID");
            Criteria crit1 = new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), (Object) vect.toArray(), QueryConstants.IN);
            crit1 = crit1.or(new Criteria(Column.getColumn("ProjectAccMapping", "ACCOUNTID"), AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserIdFromAPIContext()).toArray(), QueryConstants.IN));
            crit = APIFrameworkUtil.mergeCriteria(crit, crit1);
        }

        // The criteria are set back even when unchanged, so a user with view-all permission gets
        // only the added join.
        sql.setCriteria(crit);

    }

    /**
     * Builds a projectId to accountId map from ProjectAccMapping rows. Projects with no mapping
     * row are absent from the map, and if a project has several rows, the last one read wins.
     */
    public HashMap<Long, Long> getProjectAccountDMap(Long[] projectIDArr) throws Exception {
        HashMap<Long, Long> projectAccountIdMap = new HashMap<Long, Long>();
        Long projectId = null;
        Long accountId = null;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProjectAccMapping"));
        sql.addSelectColumn(new Column("ProjectAccMapping", "PROJECTID"));
        sql.addSelectColumn(new Column("ProjectAccMapping", "ACCOUNTID"));
        Criteria cri = new Criteria(Column.getColumn("ProjectAccMapping", "PROJECTID"), projectIDArr, QueryConstants.IN);
        sql.setCriteria(cri);
        DataObject projectDO = DataAccessUtil.getInstance().get(sql);
        if (projectDO != null) {
            Iterator projRowItr = projectDO.getRows("ProjectAccMapping");
            while (projRowItr.hasNext()) {
                Row projRow = (Row) projRowItr.next();
                projectId = (Long) projRow.get("PROJECTID");
                accountId = (Long) projRow.get("ACCOUNTID");
                projectAccountIdMap.put(projectId, accountId);
            }
        }
        return projectAccountIdMap;
    }

    @Override
    public Hashtable getProjectDBTOJForm() throws Exception {
        Hashtable dbToJForm = super.getProjectDBTOJForm();
        // Routes the ACCOUNTID column, which getProjectSelectQuery brings in through its join,
        // into the form's AccountId property.
        dbToJForm.put("ProjectAccMapping:ACCOUNTID", "AccountId");
        return dbToJForm;
    }

    @Override
    public SelectQueryImpl getProjectSelectQuery() throws Exception {
        SelectQueryImpl projectDetailsQuery = super.getProjectSelectQuery();
        // A left join, unlike the inner join in modifyProjectScopeSQL, so projects without an
        // account mapping still load, with empty account columns.
        projectDetailsQuery.addJoin(new Join("ProjectDetails", "ProjectAccMapping", new String[]{"PROJECTID"}, new String[]{"PROJECTID"}, Join.LEFT_JOIN));
        projectDetailsQuery.addSelectColumn(Column.getColumn("ProjectAccMapping", "*"));
        return projectDetailsQuery;
    }

    /**
     * The form factory returns MSPProjectForm, the subtype that ignoreNullEntries casts to.
     */
    public ProjectForm getProjectForm() {
        logger.log(Level.INFO, "MSPPrjectForm");
        return new MSPProjectForm();
    }

    public boolean validateRequesterAndAccount(Long requesterID, Long accountID) throws Exception {
        return validateRequesterAndAccount(requesterID, accountID, false);
    }

    public boolean validateRequesterAndAccount(Long requesterID, Long accountID, boolean includeAccountTechs) throws Exception {
        return validateRequesterAndAccount(requesterID, accountID, includeAccountTechs, false);
    }

    /**
     * Returns true if the requester's own account equals accountID. Otherwise it returns true if
     * allow_All_MSP_Users is set and the requester belongs to the MSP organization account, or if
     * includeAccountTechs is set and the requester is a technician tied to the account. A null id
     * gives false; the shorter overloads pass false for both flags.
     */
    public boolean validateRequesterAndAccount(Long requesterID, Long accountID, boolean includeAccountTechs, boolean allow_All_MSP_Users) throws Exception {
        boolean isValid = false;
        if (requesterID != null && accountID != null) {
            Long requesterAccount = AccountUtil.getInstance().getRequesterAccount(requesterID);
            if (accountID.equals(requesterAccount)) {
                isValid = true;
            } else if (allow_All_MSP_Users && AccountUtil.getInstance().getMSPOrganization().equals(requesterAccount)) {
                isValid = true;
            } else if (includeAccountTechs && MSPUserAPIUtil.getInstance().isTechAssociatedWithAccount(accountID, requesterID)) {
                isValid = true;
            }
        }
        return isValid;
    }

    /**
     * True only when the site's own account equals accountID; either id being null gives false.
     */
    public boolean validateAccountAndSite(Long siteID, Long accountID) throws Exception {
        boolean isValid = false;
        if (siteID != null && accountID != null) {
            Long siteAccountID = AccountUtil.getInstance().getAccountForSite(siteID);
            if (accountID.equals(siteAccountID)) {
                isValid = true;
            }
        }
        return isValid;
    }

    /**
     * Looks the department up in the list of department ids of that single account; a null id
     * gives false.
     */
    public boolean validateAccountAndDepartment(Long deptID, Long accountID) throws Exception {
        boolean isValid = false;
        if (deptID != null && accountID != null) {
            List accountDeptList = MSPDeskUtil.getInstance().getDepartmentIDsForAccounts(new Long[]{accountID});
            if (accountDeptList.contains(deptID)) {
                isValid = true;
            }
        }
        return isValid;
    }

    /**
     * Searches only the departments of the given account, so the same name under another account
     * is not matched. The first row with the exact name is returned, or null when there is none.
     */
    public Long getDeptIDWithAccountIDandDeptName(Long accountID, String deptName) throws Exception{
        Long deptID = null;
        DataObject accDeptDO = MSPDeskUtil.getInstance().getDepartmentsForAccountsDO(new Long[]{accountID});
        Iterator itr = accDeptDO.getRows("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), deptName, QueryConstants.EQUAL));
        if(itr.hasNext()){
            Row deptRow = (Row) itr.next();
            deptID = (Long) deptRow.get("DEPTID");
        }
        return deptID;
    }

    /**
     * Yields ACCOUNTID = project account OR ACCOUNTID = MSP account. For example, project account
     * 4 with MSP account 1 gives both conditions, while a project under account 1 gets just the
     * one.
     */
    public Criteria getProjectMemberCriteria(Long projectId) throws Exception {
        Long projectAccountID = MSPProjectConfigUtil.getInstance().getProjectAccountID(projectId);
        Criteria accountCri = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), projectAccountID, QueryConstants.EQUAL);
            Long mspAccountID = AccountUtil.getInstance().getMSPOrganization();
            if (!mspAccountID.equals(projectAccountID)) {
                accountCri = accountCri.or(new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), mspAccountID, QueryConstants.EQUAL));
            }
        return accountCri;
    }

    /**
     * Wraps the account criteria in a subquery: SDUser.USERID IN (USERIDs from
     * RequesterAccountMapping that match), so the filter runs inside the database query.
     */
    public Criteria getAllowedProjectMembersCriteria(Long projectID) throws Exception {
        Criteria accountCri = getProjectMemberCriteria(projectID);
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("RequesterAccountMapping"));
        subQuery.addSelectColumn(Column.getColumn("RequesterAccountMapping", "USERID"));
        subQuery.setCriteria(accountCri);
        DerivedColumn dc = new DerivedColumn("USERID", subQuery);
        return new Criteria(Column.getColumn("SDUser", "USERID"), dc, QueryConstants.IN);
    }

    public boolean isUserAllowedForSite(Long siteID) throws Exception {
        // The check is by key, so the site must appear among the keys of the current user's
        // permitted-sites map.
        Map userPermittedSites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
        return userPermittedSites.containsKey(siteID);
    }

    public boolean isUserAllowedToAssociate(String entity, Long entityID) throws Exception {
        ArrayList<Long> userAcc = AccountUtil.getInstance().getUserAccounts();
        Long entityAccID = MSPDeskUtil.getInstance().getEntityAccountID(entity, entityID);
        // True when any of the user's accounts is either the entity's account or the MSP
        // organization account, so members of the MSP organization may associate any entity; an
        // empty account list gives false.
        return userAcc.stream().anyMatch(accID -> (accID.equals(entityAccID) || accID.equals(AccountUtil.getInstance().getMSPOrganization())));
    }
}
