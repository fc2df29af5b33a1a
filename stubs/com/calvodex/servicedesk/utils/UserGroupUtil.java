// Stand-in for the service-desk platform's UserGroupUtil.
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public class UserGroupUtil {
    protected Column getColumn(String criteriaIndexString) {
        return null;
    }

    public HashMap getCriteriaKeysToIdMap() {
        return null;
    }

    public TreeMap getUserGroupList(String templateId, String module) throws Exception {
        return null;
    }

    public SelectQueryImpl getSelectUserGroupQuery(Long templateId, String module, String mode) throws Exception {
        return null;
    }

    public SelectQueryImpl getUserGroupsListToRequestQuery() throws Exception {
        return null;
    }

    public void handleUserGroups(DataObject rtDO, String[] userGroups, String mode, String module) throws Exception {
    }

    public TreeMap getSelectedUserGroupsList(Long templateId, String module) throws Exception {
        return null;
    }

    public ArrayList<Long> getUserGroupsForUser(Long userId, boolean excludeSuperUG) {
        return null;
    }

    public String getUserGroupName(Long userGroupID) throws Exception {
        return null;
    }

    private static UserGroupUtil instance = new UserGroupUtil();

    public static UserGroupUtil getInstance() throws Exception {
        return instance;
    }

    // TODO-H MSPAnnouncementTransformer.java:32 decl
    public ArrayList<Long> getUserGroupsForLoggedInUser() {
        return null;
    }
}
