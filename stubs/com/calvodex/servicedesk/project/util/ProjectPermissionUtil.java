// Stand-in for the service-desk platform's ProjectPermissionUtil: project permissions; the base adds no restriction.
// getInstance answers the edition's class (v3api-overrides.properties); applyProjectRestriction puts the restriction of
// the getProjectRestrictionCriteria hook on a project query.
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

public class ProjectPermissionUtil {
    private static ProjectPermissionUtil instance;

    public static synchronized ProjectPermissionUtil getInstance() throws Exception {
        if (instance == null) {
            instance = (ProjectPermissionUtil) com.calvodex.sdpod.v3api.utils.V3Overrides.newInstance(ProjectPermissionUtil.class);
        }
        return instance;
    }

    public Boolean isUserPermittedTo(Long userId, String action, Long projectId, Long milestoneOwner, Long taskOwner) throws Exception {
        return null;
    }

    protected Criteria getProjectRestrictionCriteria(SelectQuery sql, Long userid, String baseTableName) throws Exception {
        return null;
    }

    /** Adds the user's project restriction to the query's criteria. */
    public void applyProjectRestriction(SelectQuery sql, Long userId, String baseTableName) throws Exception {
        Criteria restriction = getProjectRestrictionCriteria(sql, userId, baseTableName);
        if (restriction != null) {
            sql.setCriteria(sql.getCriteria() == null ? restriction : sql.getCriteria().and(restriction));
        }
    }
}
