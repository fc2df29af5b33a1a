// Stand-in for the service-desk platform's AdminOperationalUtil: site settings referred to another site
// (table SiteConfigSettings).
package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class AdminOperationalUtil {
    private static AdminOperationalUtil instance = new AdminOperationalUtil();

    public static AdminOperationalUtil getInstance() {
        return instance;
    }

    public Long getReferedSiteID(Long siteId, int setting) {
        return ServiceDeskUtil.getInstance().getReferedSiteID(siteId, setting);
    }
}
