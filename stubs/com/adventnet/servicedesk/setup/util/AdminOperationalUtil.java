// Stand-in for the service-desk platform's AdminOperationalUtil: site settings referred to another site
// (table SiteConfigSettings: SITECONFIGID the setting's number, SETTINGDETAIL "refer", REFER_TO_SITE_ID the other site).
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class AdminOperationalUtil {
    private static AdminOperationalUtil instance = new AdminOperationalUtil();

    public static AdminOperationalUtil getInstance() {
        return instance;
    }

    public Long getReferedSiteID(Long siteId, int setting) {
        return ServiceDeskUtil.getInstance().getReferedSiteID(siteId, setting);
    }

    /** The site's settings page: the site refers to another site for a setting, in place of what it had. */
    public void referSite(Long siteId, int setting, Long referToSiteId) throws Exception {
        DataAccess.delete("SiteConfigSettings", new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), siteId, 0)
                .and(new Criteria(Column.getColumn("SiteConfigSettings", "SITECONFIGID"), (long) setting, 0)));
        Row row = new Row("SiteConfigSettings");
        row.set("SITEID", siteId);
        row.set("SITECONFIGID", (long) setting);
        row.set("SETTINGDETAIL", "refer");
        row.set("REFER_TO_SITE_ID", referToSiteId);
        DataAccess.add(row);
    }
}
