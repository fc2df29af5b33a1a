// Stand-in for the service-desk platform's HdUserAdminUtil.
package com.adventnet.servicedesk.setup.util;

public class HdUserAdminUtil {
    private static HdUserAdminUtil instance = new HdUserAdminUtil();

    public static HdUserAdminUtil getInstance() {
        return instance;
    }

    // TODO-H MSPProjectPermissionUtil.java:54 decl
    public Long getUserDefaultProjectRole(Long id) {
        return id;
    }

    // TODO-H MSPProjectUtil.java:54 bool
    public boolean isBlockedUser(long num) {
        return false;
    }
}
