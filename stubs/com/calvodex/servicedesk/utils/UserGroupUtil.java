// Stand-in for the service-desk platform's UserGroupUtil: user groups (tables UserGroups, UserGroupsAccMapping) and
// their members (UserGroupUsers).
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public class UserGroupUtil {
    protected Column getColumn(String criteriaIndexString) {
        return null;
    }

    public HashMap getCriteriaKeysToIdMap() {
        return new HashMap();
    }

    public TreeMap getUserGroupList(String templateId, String module) throws Exception {
        TreeMap groups = new TreeMap();
        for (Object[] r : SDQueryUtil.rows("SELECT ID, NAME FROM UserGroups")) {
            groups.put(String.valueOf(r[0]), r[1]);
        }
        return groups;
    }

    public SelectQueryImpl getSelectUserGroupQuery(Long templateId, String module, String mode) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("UserGroups"));
        sq.addSelectColumn(Column.getColumn("UserGroups", "*"));
        return sq;
    }

    public SelectQueryImpl getUserGroupsListToRequestQuery() throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("UserGroups"));
        sq.addSelectColumn(Column.getColumn("UserGroups", "*"));
        return sq;
    }

    /** The user groups an SLA association of the service template may name: every user group. */
    public ArrayList getAllowedUserGroupsForTemplate(com.calvodex.sdpod.v3api.APIRequest apiRequest, Long templateId) throws Exception {
        return new ArrayList(SDQueryUtil.column("SELECT ID FROM UserGroups"));
    }

    /** A request template's user groups (RequestTemplateUGMapping) become those given. */
    public void handleUserGroups(DataObject rtDO, String[] userGroups, String mode, String module) throws Exception {
        if (!rtDO.containsTable("RequestTemplate_List")) {
            return;
        }
        Object templateId = rtDO.getFirstValue("RequestTemplate_List", "TEMPLATEID");
        SDQueryUtil.execute("DELETE FROM RequestTemplateUGMapping WHERE TEMPLATEID = ?", templateId);
        for (String group : userGroups == null ? new String[0] : userGroups) {
            SDQueryUtil.execute("INSERT INTO RequestTemplateUGMapping (TEMPLATEID, USERGROUPID) VALUES (?, ?)", templateId, Long.valueOf(group));
        }
    }

    public TreeMap getSelectedUserGroupsList(Long templateId, String module) throws Exception {
        TreeMap groups = new TreeMap();
        for (Object[] r : SDQueryUtil.rows("SELECT ID, NAME FROM UserGroups")) {
            groups.put(String.valueOf(r[0]), r[1]);
        }
        return groups;
    }

    public ArrayList<Long> getUserGroupsForUser(Long userId, boolean excludeSuperUG) {
        ArrayList<Long> groups = new ArrayList<>();
        for (Object g : SDQueryUtil.column("SELECT USERGROUPID FROM UserGroupUsers WHERE USERID = ?", userId)) {
            Long id = ((Number) g).longValue();
            if (!excludeSuperUG || SDQueryUtil.value("SELECT 1 FROM UserGroupsAccMapping WHERE USERGROUPID = ? AND ISSUPERGROUP = TRUE", id) == null) {
                groups.add(id);
            }
        }
        return groups;
    }

    public String getUserGroupName(Long userGroupID) throws Exception {
        return SDQueryUtil.stringValue("SELECT NAME FROM UserGroups WHERE ID = ?", userGroupID);
    }

    private static UserGroupUtil instance;

    /** The MSP class registered for it (v3api-overrides.properties), which the platform creates in its place. */
    public static synchronized UserGroupUtil getInstance() throws Exception {
        if (instance == null) {
            instance = (UserGroupUtil) com.calvodex.sdpod.v3api.utils.V3Overrides.newInstance(UserGroupUtil.class);
        }
        return instance;
    }

    public ArrayList<Long> getUserGroupsForLoggedInUser() {
        return getUserGroupsForUser(ServiceDeskUtil.getInstance().getUserId(), false);
    }
}
