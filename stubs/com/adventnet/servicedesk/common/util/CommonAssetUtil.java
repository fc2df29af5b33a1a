// Stand-in for the service-desk platform's CommonAssetUtil: request cookies and assets (table Resources).
package com.adventnet.servicedesk.common.util;

import com.adventnet.servicedesk.utils.SDQueryUtil;

import javax.servlet.http.HttpServletRequest;

public class CommonAssetUtil {
    private static CommonAssetUtil instance = new CommonAssetUtil();

    public static CommonAssetUtil getInstance() {
        return instance;
    }

    public String getCookieValue(HttpServletRequest request, String name) {
        if (request.getCookies() != null) {
            for (javax.servlet.http.Cookie c : request.getCookies()) {
                if (c.getName().equals(name)) {
                    return c.getValue();
                }
            }
        }
        return null;
    }

    public Long getLicenseStatusId(String statusName) {
        return SDQueryUtil.longValue("SELECT STATUSID FROM SoftwareLicenseStatus WHERE LOWER(STATUSNAME) = LOWER(?)", statusName);
    }

    public Long getAssetSiteId(Long resourceId) {
        return SDQueryUtil.longValue("SELECT SITEID FROM Resources WHERE RESOURCEID = ?", resourceId);
    }
}
