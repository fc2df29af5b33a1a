// Stand-in for the service-desk platform's UserAPIUtil: the steps of the V3 API's user (technician, requester) operations.
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAPIUtil {
    private static UserAPIUtil instance;
    protected Set<String> personalInfoAPIKeyList = new HashSet<>(Arrays.asList("email_id", "phone", "mobile"));

    public static synchronized UserAPIUtil getInstance() throws Exception {
        if (instance == null) {
            instance = (UserAPIUtil) V3Overrides.newInstance(UserAPIUtil.class);
        }
        return instance;
    }

    // ---- utilities ----

    /** ROLE_ID of the role of that name (table AaaRole). */
    public Long getRoleId(String roleName) throws Exception {
        DataObject dobj = DataAccess.get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL));
        Object id = dobj.containsTable("AaaRole") ? dobj.getFirstValue("AaaRole", "ROLE_ID") : null;
        return id == null ? null : Long.valueOf(id.toString());
    }

    /** NAME of the role of that id (table AaaRole). */
    public String getRoleName(long roleId) throws Exception {
        DataObject dobj = DataAccess.get("AaaRole", new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), roleId, QueryConstants.EQUAL));
        Object name = dobj.containsTable("AaaRole") ? dobj.getFirstValue("AaaRole", "NAME") : null;
        return name == null ? null : name.toString();
    }

    public boolean jsonKeyExistCheck(JSONObject json, String key) {
        return json != null && json.has(key) && !json.isNull(key);
    }

    public boolean dObjExistCheck(DataObject dobj, String tableName) {
        return dobj != null && dobj.containsTable(tableName);
    }

    /** True when the array holds the id, as a value or as an object's "id". */
    public boolean isDataExistInInput(Long id, JSONArray data) {
        if (id == null || data == null) {
            return false;
        }
        for (int i = 0; i < data.length(); i++) {
            Object item = data.get(i);
            Object value = item instanceof JSONObject ? ((JSONObject) item).opt("id") : item;
            if (value != null && id.toString().equals(value.toString())) {
                return true;
            }
        }
        return false;
    }

    public HashSet<Long> convertJSONArrayOfIdToSet(JSONArray data) {
        HashSet<Long> ids = new LinkedHashSet<>();
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                Object item = data.get(i);
                Object value = item instanceof JSONObject ? ((JSONObject) item).opt("id") : item;
                if (value != null && !JSONObject.NULL.equals(value)) {
                    ids.add(Long.valueOf(value.toString()));
                }
            }
        }
        return ids;
    }

    /** [{"id": id}] of the entity for each id. */
    public JSONArray convertHashSetOfIdsToJsonArraysOfIds(Set<Long> ids, String entityName) throws Exception {
        JSONArray arr = new JSONArray();
        for (Long id : ids) {
            arr.put(EntityBeanUtil.getTempObject(entityName, id));
        }
        return arr;
    }

    /** All roles (table AaaRole). */
    public DataObject getRoleDOFromCache() throws Exception {
        com.adventnet.ds.query.SelectQuery sq = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("AaaRole"));
        sq.addSelectColumn(Column.getColumn("AaaRole", "*"));
        return DataAccess.get(sq);
    }

    /** True when both arrays hold the same ids. */
    public Boolean compareJSONArray(JSONArray first, JSONArray second) {
        return convertJSONArrayOfIdToSet(first).equals(convertJSONArrayOfIdToSet(second));
    }

    /** SITEID of the department (table DepartmentDefinition). */
    public Long getSiteIDForDepartment(Long departmentId) throws Exception {
        if (departmentId == null) {
            return null;
        }
        DataObject dobj = DataAccess.get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), departmentId, QueryConstants.EQUAL));
        Object site = dobj.containsTable("DepartmentDefinition") ? dobj.getFirstValue("DepartmentDefinition", "SITEID") : null;
        return site == null ? null : Long.valueOf(site.toString());
    }

    /** The account of a user's data object (RequesterAccountMapping.ACCOUNTID). */
    public Long getAccountID(DataObject userDO) throws Exception {
        if (userDO == null || !userDO.containsTable("RequesterAccountMapping")) {
            return null;
        }
        Object acc = userDO.getFirstValue("RequesterAccountMapping", "ACCOUNTID");
        return acc == null ? null : Long.valueOf(acc.toString());
    }

    /** Technician id to name of the technicians of the sites (SiteTechnicianMapping / SDUser). */
    public Map getTechniciansForSites(Vector siteIds) throws Exception {
        Map techs = new HashMap();
        if (siteIds == null || siteIds.isEmpty()) {
            return techs;
        }
        DataObject dobj = DataAccess.get("SiteTechnicianMapping", new Criteria(Column.getColumn("SiteTechnicianMapping", "SITEID"), siteIds.toArray(), QueryConstants.IN));
        if (dobj.containsTable("SiteTechnicianMapping")) {
            java.util.Iterator<com.adventnet.persistence.Row> rows = dobj.getRows("SiteTechnicianMapping");
            while (rows.hasNext()) {
                Object tech = rows.next().get("TECHNICIANID");
                techs.put(tech, tech);
            }
        }
        return techs;
    }

    /** Portals (other help desks) are not kept apart here: one help desk, so no technician belongs only to another portal. */
    public boolean isPortalTechnician(Long userId) throws Exception {
        return false;
    }

    /** Site administrators are not scoped to sites here, so a site admin may act on any user. */
    public boolean isSiteAdminAllowedForUser(Long userId) throws Exception {
        return true;
    }

    public boolean isTechniciansMatchWithLogicalSites(Long loggedInUserId, Long userId) throws Exception {
        return true;
    }

    /** The user's entry in the call's help desk (PortalUsers), added in the returned data object; written at once when no user data object is given. */
    public DataObject addOrUpdatePortalRequesterEntry(Long userId, Long accountId, DataObject userDO, Boolean isPortalAdd) throws Exception {
        DataObject dobj = DataAccess.get("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL));
        if (!dobj.containsTable("PortalUsers")) {
            Row row = new Row("PortalUsers");
            row.set("USERID", userId);
            row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
            dobj.addRow(row);
        }
        if (userDO == null) {
            DataAccess.update(dobj);
        }
        return dobj;
    }

    /** Removes the user's rows of the table (USERID). */
    public void deleteRequesterList(Long userId, String tableName) throws Exception {
        DataAccess.delete(new Criteria(Column.getColumn(tableName, "USERID"), userId, QueryConstants.EQUAL));
    }

    public void deleteUserDetails1(Long userId, String tableName, Long helpdeskUserId, boolean fromPortal) throws Exception {
        deleteRequesterList(userId, tableName);
    }

    /** Removes the users' rows of the table and of their mappings (USERID), and their login identity (USER_ID). */
    public void deleteUserCommonDetails(DataObject dobj, Long[] userIds, String tableName, String complianceType, JSONObject anonymizeMapping, APIRequest apiRequest, Entity entity) throws Exception {
        for (String table : new String[]{tableName, "RequesterAccountMapping", "UserDepartment", "UserSiteMapping", "PortalUsers"}) {
            DataAccess.delete(new Criteria(Column.getColumn(table, "USERID"), userIds, QueryConstants.IN));
        }
        for (String table : new String[]{"AaaUserContactInfo", "AaaLogin", "AaaUser"}) {
            DataAccess.delete(new Criteria(Column.getColumn(table, "USER_ID"), userIds, QueryConstants.IN));
        }
    }

    public void deleteOrganizationUserList(Long userId, String complianceType, JSONObject anonymizeMapping, APIRequest apiRequest, Entity entity) throws Exception {
        deleteUserCommonDetails(null, new Long[]{userId}, entity.getTableName(), complianceType, anonymizeMapping, apiRequest, entity);
    }

    /** Technicians' work in action lists (assignments) is not kept apart here; nothing to remove. */
    public void deleteTechnicianFromAction(String[] userIds, boolean onlyThisPortal) throws Exception {
    }

    /** Department heads and help desk owners are not kept apart here; nothing to clear. */
    public void updateDeptHead(Long[] userIds) throws Exception {
    }

    public void deleteHelpdeskOwners(String[] userIds) throws Exception {
    }

    /** DC (endpoint manager) backlog: DC does not run here. */
    public void addUserToDCBacklog(Long userId) throws Exception {
    }

    public void addUserToDCBacklog(DataObject userDO) throws Exception {
    }

    protected Criteria mergeCriteria(Criteria first, Criteria second) {
        return APIFrameworkUtil.mergeCriteria(first, second);
    }

    public Set<String> getPersonalInfoAPIKeyList() {
        return personalInfoAPIKeyList;
    }

    // ---- hooks of the user operations ----

    /** The user's row of AaaUser (the login identity every user has), with the id of the SDUser row; a requester's entry in the call's help desk. */
    public void userAddHandler(DataObject dObj, APIRequest apiRequest, Entity entity) throws Exception {
        if (dObj.containsTable("AaaUser") || !dObj.containsTable("SDUser")) {
            return;
        }
        Row row = new Row("AaaUser");
        row.set("USER_ID", dObj.getFirstValue("SDUser", "USERID"));
        row.set("FIRST_NAME", dObj.getFirstValue("SDUser", "FIRSTNAME"));
        row.set("LAST_NAME", dObj.getFirstValue("SDUser", "LASTNAME"));
        row.set("CREATEDTIME", System.currentTimeMillis());
        dObj.addRow(row);
        setContactInfo(dObj);
        setAaaUserStatus(dObj, row.get("USER_ID"), (UserBean) apiRequest.inputData.getCurrentBeanObject());
        addLogin(dObj, row.get("USER_ID"), apiRequest.inputData.getCurrentBeanObject());
        if (!"technician".equals(entity.getName())) {
            addRolesOfNewLogin(dObj, apiRequest.inputData.getCurrentBeanObject());
            dObj.merge(addOrUpdatePortalRequesterEntry((Long) row.get("USER_ID"), getAccountID(dObj), dObj, true));
        }
        addDynamicUsers(dObj);
    }

    /**
     * A user given a login name and a password can sign in: his login (AaaLogin, in the domain setDomainNameInAaalogin gives), its login
     * account (AaaAccount, which roles are given to) and the password's salted hash (AaaPassword). The password is
     * not kept in the answer.
     */
    private void addLogin(DataObject dObj, Object userId, EntityBeanObject input) throws Exception {
        String loginName = input.optString("login_name").trim();
        Object password = input.remove("password");
        if (loginName.isEmpty() || password == null || password.toString().isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        Row login = new Row("AaaLogin");
        login.set("USER_ID", userId);
        login.set("NAME", loginName);
        login.set("CREATEDTIME", now);
        DataAccess.generateValues(login);
        Row account = new Row("AaaAccount");
        account.set("LOGIN_ID", login.get("LOGIN_ID"));
        account.set("CREATEDTIME", now);
        DataAccess.generateValues(account);
        String salt = com.adventnet.authentication.util.AuthUtil.newSalt();
        Row hash = new Row("AaaPassword");
        hash.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
        hash.set("PASSWORD", com.adventnet.authentication.util.AuthUtil.hashPassword(password.toString(), salt));
        hash.set("ALGORITHM", "SHA-256");
        hash.set("SALT", salt);
        hash.set("CREATEDTIME", now);
        dObj.addRow(login);
        dObj.addRow(account);
        dObj.addRow(hash);
        setDomainNameInAaalogin(input, dObj);
    }

    /**
     * A mail address given (email_id) is kept in the user's contact row, which is made when he has none; a login name and password
     * given to a user without a login give him one; a requester's roles are kept as a technician's.
     */
    public void userUpdateHandler(APIRequest apiRequest, DataObject dObj, Entity entity) throws Exception {
        Long userId = apiRequest.inputData.getCurrentEntityID();
        EntityBeanObject input = apiRequest.inputData.getCurrentBeanObject();
        if (input.isUserGivenField("email_id")) {
            setMailAddress(dObj, userId, input);
        }
        if (com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getLoginNameFor(userId) == null) {
            addLogin(dObj, userId, input);
        }
        if (!"technician".equals(entity.getName())) {
            replaceRoles(dObj, userId, input);
        }
    }

    /** The user's mail address (email_id) in his contact row (AaaContactInfo, linked by AaaUserContactInfo). */
    private void setMailAddress(DataObject dObj, Object userId, JSONObject input) throws Exception {
        Object mail = input.opt("email_id");
        Object contactId = com.adventnet.servicedesk.utils.SDQueryUtil.value("SELECT CONTACTINFO_ID FROM AaaUserContactInfo WHERE USER_ID = ?", userId);
        if (contactId == null && (mail == null || JSONObject.NULL.equals(mail))) {
            return;
        }
        DataObject contact = DataAccess.get("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactId, QueryConstants.EQUAL));
        Row row = contact.containsTable("AaaContactInfo") ? contact.getFirstRow("AaaContactInfo") : new Row("AaaContactInfo");
        row.set("EMAILID", JSONObject.NULL.equals(mail) ? null : mail);
        if (contactId == null) {
            Row link = new Row("AaaUserContactInfo");
            link.set("USER_ID", userId);
            link.set("CONTACTINFO_ID", row.get("CONTACTINFO_ID"));
            dObj.addRow(row);
            dObj.addRow(link);
        } else {
            contact.updateRow(row);
            dObj.merge(contact);
        }
    }

    /** A technician's row of PortalTechnicians, for the user being added, in the call's help desk, and his roles (associated_roles) on his login account. */
    public void technicianAddHandler(DataObject dObj, APIRequest apiRequest) throws Exception {
        Entity entity = apiRequest.entity;
        Row row = new Row("PortalTechnicians");
        row.set("USERID", dObj.getFirstValue(entity.getTableName(), entity.getPkColumn()));
        row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
        dObj.addRow(row);
        addRolesOfNewLogin(dObj, apiRequest.inputData.getCurrentBeanObject());
    }

    /** The roles (associated_roles) of a user added with a login, on his new login account. */
    private void addRolesOfNewLogin(DataObject dObj, JSONObject input) throws Exception {
        if (dObj.containsTable("AaaAccount")) {
            addRoles(dObj, dObj.getFirstValue("AaaAccount", "ACCOUNT_ID"), input);
        }
    }

    /** Given associated_roles, the technician's roles (AaaAuthorizedRole of his login account) become those. */
    public void technicianUpdateHandler(DataObject dObj, APIRequest apiRequest) throws Exception {
        siteScopingValidationForEditTechnician(apiRequest.inputData.getCurrentEntityID());
        replaceRoles(dObj, apiRequest.inputData.getCurrentEntityID(), apiRequest.inputData.getCurrentBeanObject());
    }

    /** Given associated_roles, the roles of the user's login account become those. */
    private void replaceRoles(DataObject dObj, Long userId, JSONObject input) throws Exception {
        Long loginAccount = new com.adventnet.servicedesk.util.RememberMeUtil().getAccountID(userId);
        if (loginAccount != null && input.has("associated_roles")) {
            DataAccess.delete(new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), loginAccount, QueryConstants.EQUAL));
            addRoles(dObj, loginAccount, input);
        }
    }

    /** A row of AaaAuthorizedRole for the login account and each role of the input's associated_roles. */
    private void addRoles(DataObject dObj, Object loginAccount, JSONObject input) throws Exception {
        for (Long roleId : convertJSONArrayOfIdToSet(input.optJSONArray("associated_roles"))) {
            Row role = new Row("AaaAuthorizedRole");
            role.set("ACCOUNT_ID", loginAccount);
            role.set("ROLE_ID", roleId);
            dObj.addRow(role);
        }
    }

    /** Deletes the user's row of the entity's table. */
    public void deleteUser(DataObject dObj, APIRequest apiRequest, Entity entity) throws Exception {
        DataAccess.delete(new Criteria(Column.getColumn(entity.getTableName(), entity.getPkColumn()), apiRequest.inputData.getCurrentEntityID(), QueryConstants.EQUAL));
    }

    /** The contact row of the user being added (his AaaUser row), from the call's input. */
    public void setContactInfo(DataObject dObj) throws Exception {
        setMailAddress(dObj, dObj.getFirstValue("AaaUser", "USER_ID"), com.calvodex.sdpod.v3api.APIContext.getAPIRequest().inputData.getCurrentBeanObject());
    }

    /** After a user is written (UserListener): nothing more here. */
    public void handleAfterDBOperations(com.calvodex.sdpod.v3api.listener.EntityEvent event) throws Exception {
    }

    /** The login's domain (AaaLogin.DOMAINNAME): the local one, "-". */
    public void setDomainNameInAaalogin(EntityBeanObject inputJSON, DataObject dObj) throws Exception {
        Row login = dObj.getFirstRow("AaaLogin");
        login.set("DOMAINNAME", "-");
        dObj.updateRow(login);
    }

    public void setAaaUserStatus(DataObject dObj, Object userID, UserBean inputJSON) throws Exception {
    }

    public void deleteUserApprovalMapping(Object[] userid) throws Exception {
    }

    public Boolean isAuthorizedForAdd(AuthInfo info) throws Exception {
        return true;
    }

    public Boolean isAuthorizedForUpdate(EntityBeanObject beanObj, Long loggedInUserID, AuthInfo info, APIRequest apiRequest) throws Exception {
        return true;
    }

    public Boolean isAuthorizedForDelete(AuthInfo info, Long entityID, Entity entity) throws Exception {
        return true;
    }

    public Boolean isAuthorizedForCommonGet(EntityBeanObject beanObj, Entity entity, String conName) throws Exception {
        return true;
    }

    /** The list's filter (list_info filter_by): "UNAPPROVED" and "REGISTERED" keep the users getCriteriaForUnApproved and getCriteriaForRegistered give. */
    public Criteria getCriteriaForGetList(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo, Criteria cri, Entity entity) throws SDPAPIException {
        String filter = input == null ? null : input.getFilterName();
        try {
            return "UNAPPROVED".equals(filter) ? mergeCriteria(cri, getCriteriaForUnApproved()) : "REGISTERED".equals(filter) ? mergeCriteria(cri, getCriteriaForRegistered()) : cri;
        } catch (Exception e) {
            throw new SDPAPIException(e.getMessage(), 4000, "filter_by");
        }
    }

    public Criteria getCriteriaForUnApproved() throws Exception {
        return null;
    }

    public Criteria getCriteriaForRegistered() throws Exception {
        return null;
    }

    /** Users other than technicians, listed by a user whose access is kept to sites (getSiteIdsForSiteRestrictedAccess): as getSiteRestrictedAccessCriteriaForNonTechnicianEntity keeps them. */
    public void applyScopingRulesForSelectQuery(SelectQuery query, Entity entity, APIRequest apiRequest) throws Exception {
        Criteria restriction = "technician".equals(entity.getName()) ? null : getSiteRestrictedAccessCriteriaForNonTechnicianEntity(null, getSiteIdsForSiteRestrictedAccess());
        if (restriction != null) {
            if (!query.getTableList().contains(com.adventnet.ds.query.Table.getTable("UserDepartment"))) {
                query.addJoin(new Join("SDUser", "UserDepartment", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
            }
            query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, "UserDepartment", "department_DepartmentDefinition", Join.LEFT_JOIN));
            query.setCriteria(mergeCriteria(query.getCriteria(), restriction));
        }
    }

    public JSONObject associateHelpdeskOwners(APIRequest apiRequest) throws Exception {
        return new JSONObject();
    }

    /** One help desk here: no other help desk (portal) to add the user to. */
    public void addDynamicUsers(DataObject userDO) throws Exception {
    }

    /** {id, name} of the user, read through the entity's handler, with the id of his account (account_id) when he has one. */
    public EntityBeanObject getUserPartialData(Long id, String entityName) throws Exception {
        Entity entity = Entity.getByName(entityName);
        com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler handler = (com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler) entity.getHandlerInstance();
        JSONArray partial = handler.getPartialData(new Object[]{id}, "id");
        EntityBeanObject bean = entity.getNewBeanObject();
        if (partial.length() > 0) {
            JSONObject p = partial.getJSONObject(0);
            for (String key : p.keySet()) {
                bean.put(key, p.get(key));
            }
        }
        Object account = com.adventnet.servicedesk.utils.SDQueryUtil.value("SELECT ACCOUNTID FROM RequesterAccountMapping WHERE USERID = ?", id);
        if (account != null) {
            bean.put("account_id", account);
        }
        bean.setPartialObject(true);
        return bean;
    }

    /** Adds the user through the V3 API and answers its id. */
    public Long importNewUserInSchedule(JSONObject jObj) throws Exception {
        Entity entity = Entity.getByName("user");
        APIRequest req = com.calvodex.sdpod.v3api.APIExecutor.execute(entity, null, null, null, com.calvodex.sdpod.v3api.EntityOperation.ADD, new JSONObject().put("user", jObj), com.calvodex.sdpod.v3api.APIContext.getLoggedInUserId(), true);
        return req.entityId;
    }

    /**
     * The users a field referring to users offers: the active ones, as modifyCriteriaBeforeAppendingBaseCriteria changes
     * that; users other than technicians kept to the physical sites (their department's) of the calling user where
     * isSiteScopingNeedToBeAppliedForBaseCriteria says so; then the base criteria.
     */
    public Criteria getBaseCriteriaForAllowedValues(Criteria baseCri, Entity referringEntity, Field referringField, ArrayList<Join> joins, Object thisEntityObj, APIRequest apiRequest, Entity entity) throws Exception {
        joins.add(new Join("SDUser", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        joins.add(new Join("SDUser", "UserDepartment", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        joins.add(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, "UserDepartment", "department_DepartmentDefinition", Join.LEFT_JOIN));
        Criteria cri = modifyCriteriaBeforeAppendingBaseCriteria(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL), entity.getName());
        Long userId = com.calvodex.sdpod.v3api.APIContext.getLoggedInUserId();
        boolean scoped = userId != null && !"technician".equals(entity.getName()) && isSiteScopingNeedToBeAppliedForBaseCriteria(userId);
        if (scoped) {
            cri = mergeCriteria(cri, getCriteriaForPhysicalSites(userId));
        }
        return mergeCriteria(cri, baseCri);
    }

    protected Criteria modifyCriteriaBeforeAppendingBaseCriteria(Criteria cri, String entityName) throws Exception {
        return cri;
    }

    public boolean isSiteScopingNeedToBeAppliedForBaseCriteria(Long userID) throws Exception {
        return false;
    }

    public Criteria getCriteriaForPhysicalSites(Long userID) throws Exception {
        return null;
    }

    public Criteria getCriteriaForLogicalSites(Long userID, String entityName) throws Exception {
        return null;
    }

    /** No site restriction applies: no sites. */
    public Vector<Long> getSiteIdsForSiteRestrictedAccess() throws Exception {
        return new Vector<>();
    }

    public Criteria getSiteRestrictedAccessCriteriaForNonTechnicianEntity(Criteria restrictionCriteria, Vector<Long> siteIds) throws Exception {
        return restrictionCriteria;
    }

    protected void validateAndPreProcessChangeAsTechnicianOperation(long entityId, JSONObject inputJSON) throws Exception {
    }

    protected void changeAsTechnicianOperationBuildSpecific(long entityId) throws Exception {
    }

    protected void validateAndPreProcessChangeAsUserOperation(Long techId) throws Exception {
    }

    // ---- the operations of the user entity (/users/<id>/<operation>); the edition's class does them ----

    public APIResult approveUsers(APIRequest apiRequest) throws Exception {
        return new APIResult(apiRequest.er);
    }

    public APIResult moveToSpam(APIRequest apiRequest) throws Exception {
        return new APIResult(apiRequest.er);
    }

    public APIResult blockUnblockRequester(APIRequest apiRequest) throws Exception {
        return new APIResult(apiRequest.er);
    }

    public void dissociatePortalUsers(Long[] userIDs, APIRequest apiRequest) throws Exception {
    }

    public APIResult associateTechnicianToInstance(APIRequest apiRequest) throws Exception {
        return new APIResult(apiRequest.er);
    }

    /**
     * A requester made a technician (input {"technician": {...}}): once validateAndPreProcessChangeAsTechnicianOperation
     * allows it, the technician fields given are written as an edit of the technician, he moves from the help desk's
     * requesters (PortalUsers) to its technicians (PortalTechnicians), then changeAsTechnicianOperationBuildSpecific.
     */
    public APIResult changeAsTechnician(APIRequest apiRequest) throws Exception {
        Long userId = apiRequest.entityId;
        JSONObject input = apiRequest.inputData.getInputJSON().optJSONObject("technician");
        input = input == null ? new JSONObject() : input;
        validateAndPreProcessChangeAsTechnicianOperation(userId, input);
        APIRequest edit = com.calvodex.sdpod.v3api.APIExecutor.execute(Entity.getByName("technician"), userId, null, null, com.calvodex.sdpod.v3api.EntityOperation.UPDATE, new JSONObject().put("technician", input), apiRequest.userId, true);
        if (edit.er.getFinalStatus() == com.calvodex.sdpod.v3api.message.MessageType.SUCCESS) {
            deleteRequesterList(userId, "PortalUsers");
            Row row = new Row("PortalTechnicians");
            row.set("USERID", userId);
            row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
            DataAccess.add(row);
            changeAsTechnicianOperationBuildSpecific(userId);
        }
        return new APIResult(edit.er);
    }

    /** A technician made a requester again, once validateAndPreProcessChangeAsUserOperation allows it: his technician rows, sites and roles go, he is the help desk's requester. */
    public APIResult changeAsUser(APIRequest apiRequest) throws Exception {
        Long userId = apiRequest.entityId;
        validateAndPreProcessChangeAsUserOperation(userId);
        deleteRequesterList(userId, "PortalTechnicians");
        deleteRequesterList(userId, "UserSiteMapping");
        DataAccess.delete(new Criteria(Column.getColumn("TechnicianAccountMapping", "TECHNICIANID"), userId, QueryConstants.EQUAL));
        Long loginAccount = new com.adventnet.servicedesk.util.RememberMeUtil().getAccountID(userId);
        if (loginAccount != null) {
            DataAccess.delete(new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), loginAccount, QueryConstants.EQUAL));
        }
        addOrUpdatePortalRequesterEntry(userId, null, null, false);
        return new APIResult(apiRequest.er);
    }

    protected void siteScopingValidationForEditTechnician(Long userId) throws Exception {
    }

    /** DC (endpoint manager) does not run here. */
    protected void updateSDPUserToDC(DataObject dObj, EntityBeanObject inputJSON, EntityBeanObject oldBean) throws Exception {
    }

    /** A user's roles (AaaAuthorizedRole of his login account) as associated_roles. */
    public void transformEntityJSONForGet(APIRequest apiRequest, EntityBeanObject entityJSON, Entity entity, ListInfo listInfo) throws Exception {
        Long loginAccount = entityJSON.has("id") ? new com.adventnet.servicedesk.util.RememberMeUtil().getAccountID(Long.valueOf(entityJSON.get("id").toString())) : null;
        if (loginAccount != null) {
            JSONArray roles = new JSONArray();
            for (Object[] role : com.adventnet.servicedesk.utils.SDQueryUtil.rows("SELECT r.ROLE_ID, r.NAME FROM AaaAuthorizedRole ar JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE ar.ACCOUNT_ID = ?", loginAccount)) {
                roles.put(new JSONObject().put("id", String.valueOf(role[0])).put("name", role[1]));
            }
            entityJSON.put("associated_roles", roles);
        }
    }

    public void modifyMetaInfo(JSONObject toReturn, String entityName, APIRequest apiRequest) throws Exception {
    }

    public List<String> getDefaultIncludedAPIKeys(Boolean isTechnicianLogin) throws Exception {
        return new ArrayList<>(Arrays.asList("id", "name", "email_id"));
    }

    public List<String> getDefaultExcludedAPIKeys(Boolean isTechnicianLogin) throws Exception {
        return new ArrayList<>();
    }

    /** Users' partial data is read from the tables each time; there is no cache to keep. */
    public void addOrUpdateUserPartialDataToUserLRUCache(EntityBeanObject userBean) throws Exception {
    }

    public void deleteUserPartialDataToUserLRUCache(Long userId, String anonymizeName) throws Exception {
    }

    /** No criterion of its own: the MSP layer adds the account. */
    protected Criteria getCriteriaUniqueIdentifier(JSONObject jObj) throws Exception {
        return null;
    }
}
