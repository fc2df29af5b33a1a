// Stand-in for the service-desk platform's RoleEntityHandler: lists the roles its criteria allow.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;

public class RoleEntityHandler extends DefaultEntityHandler {
    public RoleEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        return and(super.getSearchCriteria(input, sq), getAllRolesCriteria());
    }

    /** All roles of the desk: every AaaRole row. */
    protected Criteria getAllRolesCriteria() throws Exception {
        return new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), null, QueryConstants.NOT_EQUAL);
    }
}
