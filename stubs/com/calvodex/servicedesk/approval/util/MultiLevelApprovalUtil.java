// Stand-in for the service-desk platform's MultiLevelApprovalUtil.
package com.calvodex.servicedesk.approval.util;

import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public class MultiLevelApprovalUtil {
    private static MultiLevelApprovalUtil instance = new MultiLevelApprovalUtil();

    public static MultiLevelApprovalUtil getInstance() {
        return instance;
    }

    // TODO-H MSPChangeApprovalHandler.java:52 decl; MSPReleaseApprovalHandler.java:33 decl
    public Long getModuleId(String name, NavigationInfo navigationInfo) {
        return null;
    }
}
