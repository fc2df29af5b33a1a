// Stand-in for the service-desk platform's UserGroupBean: a user group of an account (id, name, account).
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.SDQueryUtil;

public class UserGroupBean {
    private final String userGroupName;
    private final Long accountId;

    public UserGroupBean(Long userGroupId, String userGroupName, Long accountId) {
        this.userGroupName = userGroupName;
        this.accountId = accountId;
    }

    public String getUserGroupName() {
        return userGroupName;
    }

    /** The name of the group's account (AccountDefinition). */
    public String getAccountName() {
        return SDQueryUtil.stringValue("SELECT ORG_NAME FROM AccountDefinition WHERE ORG_ID = ?", accountId);
    }
}
