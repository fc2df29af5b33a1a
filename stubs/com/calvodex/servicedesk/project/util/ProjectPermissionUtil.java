// Stand-in for the service-desk platform's ProjectPermissionUtil: project permissions; the base adds no restriction.
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

public class ProjectPermissionUtil {
    public Boolean isUserPermittedTo(Long userId, String action, Long projectId, Long milestoneOwner, Long taskOwner) throws Exception {
        return null;
    }

    protected Criteria getProjectRestrictionCriteria(SelectQuery sql, Long userid, String baseTableName) throws Exception {
        return null;
    }
}
