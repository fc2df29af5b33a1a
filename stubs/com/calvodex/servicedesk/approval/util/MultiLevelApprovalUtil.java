// Stand-in for the service-desk platform's MultiLevelApprovalUtil: approvals hang under the entity they approve, so
// the entity is the parent the API request names.
package com.calvodex.servicedesk.approval.util;

import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public class MultiLevelApprovalUtil {
    private static MultiLevelApprovalUtil instance = new MultiLevelApprovalUtil();

    public static MultiLevelApprovalUtil getInstance() {
        return instance;
    }

    public Long getModuleId(String entityName, NavigationInfo navigationInfo) {
        return navigationInfo != null ? navigationInfo.getParentId() : null;
    }
}
