// Stand-in for the service-desk platform's SiteUtil: sites referring to another site for a setting (table
// SiteConfigSettings).
package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.SDQueryUtil;

import java.util.ArrayList;

public class SiteUtil {
    private static SiteUtil instance = new SiteUtil();

    public static SiteUtil getInstance() {
        return instance;
    }

    public ArrayList<Long> getSitesForConfig(int setting, String relation, Long siteId) {
        ArrayList<Long> sites = new ArrayList<>();
        for (Object s : SDQueryUtil.column("SELECT SITEID FROM SiteConfigSettings WHERE SITECONFIGID = ? AND SETTINGDETAIL = ? AND REFER_TO_SITE_ID = ? AND SITEID <> REFER_TO_SITE_ID", setting, relation, siteId)) {
            sites.add(((Number) s).longValue());
        }
        return sites;
    }
}
