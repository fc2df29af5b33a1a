// Stand-in for the service-desk platform's PermissionUtil: project members (table ProjectMembers) and what a project
// role permits (GlobalConfig, category ProjectRolePermission, parameter "<roleId>_<permission>").
package com.calvodex.servicedesk.common.util;

import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
    private static PermissionUtil instance = new PermissionUtil();

    public static PermissionUtil getInstance() {
        return instance;
    }

    public List getProjectMembers(Long projectId, Object roles) {
        List<Long> members = new ArrayList<>();
        for (Object id : SDQueryUtil.column("SELECT USERID FROM ProjectMembers WHERE PROJECTID = ?", projectId)) {
            members.add(((Number) id).longValue());
        }
        return members;
    }

    public boolean checkRoleTOPermisson(Long roleId, String permission) {
        return roleId != null && ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("ProjectRolePermission", roleId + "_" + permission);
    }
}
