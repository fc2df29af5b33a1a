// Stand-in for the service-desk platform's AssetUtil: assets (tables Resources, ResourceOwner, ResourceType), the error
// log (ErrorLog) and departments (DepartmentDefinition).
package com.adventnet.servicedesk.asset.util;

import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class AssetUtil {
    private static AssetUtil instance = new AssetUtil();

    public static AssetUtil getInstance() {
        return instance;
    }

    public void addErrorLog(String message, String module, String details) {
        SDQueryUtil.execute("INSERT INTO ErrorLog (MESSAGE, MODULE, DETAILS, LOGTIME) VALUES (?, ?, ?, ?)", message, module, details, System.currentTimeMillis());
    }

    /** A technician may reach every asset; a requester the assets he owns. */
    public boolean isUserAllowed(Long userId, Long assetId) {
        if (ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
            return true;
        }
        return SDQueryUtil.value("SELECT 1 FROM ResourceOwner WHERE RESOURCEID = ? AND USERID = ?", assetId, userId) != null;
    }

    public Long getResourceTypeId(String type) {
        return SDQueryUtil.longValue("SELECT RESOURCETYPEID FROM ResourceType WHERE LOWER(TYPE) = LOWER(?)", type);
    }

    /** The id (as text) of the department of that name in the site of that name. */
    public String getDepartmentId(String deptName, String siteName) {
        return SDQueryUtil.stringValue("SELECT d.DEPTID FROM DepartmentDefinition d JOIN SDOrganization o ON o.ORG_ID = d.SITEID"
                + " WHERE LOWER(d.DEPTNAME) = LOWER(?) AND LOWER(o.NAME) = LOWER(?)", deptName, siteName);
    }
}
