// Stand-in for the service-desk platform's HdUserAdminUtil: users of the help desk (tables SDUser, GlobalConfig).
package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.SDQueryUtil;

public class HdUserAdminUtil {
    private static HdUserAdminUtil instance = new HdUserAdminUtil();

    public static HdUserAdminUtil getInstance() {
        return instance;
    }

    public Long getUserDefaultProjectRole(Long userId) {
        return null;
    }

    public boolean isBlockedUser(long userId) {
        return "BLOCKED".equals(SDQueryUtil.stringValue("SELECT STATUS FROM SDUser WHERE USERID = ?", userId));
    }
}
