/*
 * Narrows the inherited org-role export query so that roles named Point Of Contact or Account
 * Manager are left out. The query is joined to RoleDefinition by role id so the name filter can be
 * applied.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPOrgRolesMigrationHandler extends OrgRolesMigrationHandler {

    private static Logger logger = Logger.getLogger(MSPOrgRolesMigrationHandler.class.getName());

    public MSPOrgRolesMigrationHandler() {
        logger.log(Level.INFO,"MSPOrgRolesMigrationHandler instantiated");
    }

    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {

        // The join is what makes RoleDefinition.ROLENAME available to the criteria below.
        sql.addJoin(new Join("OrgRoles","RoleDefinition",new String[]{"ORGROLEID"},new String[]{"ROLEID"},1));

        String[] excludeRoleArr = {"Point Of Contact", "Account Manager"};
        // 9: NOT IN
        Criteria crit = new Criteria(Column.getColumn("RoleDefinition", "ROLENAME"), excludeRoleArr, 9);
        // The new criteria is anded with any criteria the caller already set, so earlier filters
        // still apply. When there are none, the exclusion stands alone.
        crit = sql.getCriteria()!=null ? crit.and(sql.getCriteria()) : crit;
        sql.setCriteria(crit);
        return sql;
    }
}
