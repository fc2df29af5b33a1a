/*
 * Restricts the inherited user-group export query to groups whose account mapping has ISSUPERGROUP
 * set to false. It joins UserGroups.ID to UserGroupsAccMapping.USERGROUPID and combines the filter
 * with any criteria already on the query.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPUserGroupEntityMigrationHandler extends UserGroupEntityMigrationHandler{

    private static Logger logger = Logger.getLogger(MSPUserGroupEntityMigrationHandler.class.getName());

    public MSPUserGroupEntityMigrationHandler() {
        logger.log(Level.INFO,"MSPUserGroupEntityMigrationHandler instantiated");
    }

    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
        sql.addJoin(new Join("UserGroups","UserGroupsAccMapping",new String[]{"ID"},new String[]{"USERGROUPID"},1));
        // 0: EQUAL
        Criteria crit = new Criteria(Column.getColumn("UserGroupsAccMapping","ISSUPERGROUP"),false, 0);
        // Combining instead of overwriting keeps the caller's filters. When the caller set none,
        // the super-group filter stands alone.
        crit = sql.getCriteria()!=null ? crit.and(sql.getCriteria()) : crit;
        sql.setCriteria(crit);
        return sql;
    }
}
