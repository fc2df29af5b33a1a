// Stand-in for the service-desk platform's MileStoneUtil: milestones of projects (table MilestoneDetails).
package com.calvodex.servicedesk.project.util;

import com.adventnet.servicedesk.utils.SDQueryUtil;

public class MileStoneUtil {
    private static MileStoneUtil instance = new MileStoneUtil();

    public static MileStoneUtil getInstance() {
        return instance;
    }

    public Long getParentProjectID(Long milestoneId) {
        return SDQueryUtil.longValue("SELECT PROJECTID FROM MilestoneDetails WHERE MILESTONEID = ?", milestoneId);
    }
}
