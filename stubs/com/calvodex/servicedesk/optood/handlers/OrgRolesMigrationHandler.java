// Stand-in for the service-desk platform's OrgRolesMigrationHandler: the migration of organisation roles from an
// on-premise service desk; a role's data is its id and name (OrgRoles, RoleDefinition).
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import org.json.JSONObject;

public class OrgRolesMigrationHandler extends DefaultEntityMigrationHandler {
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        Object roleId = parentEntityDetails.getPrimaryKeyValue();
        String name = SDQueryUtil.stringValue("SELECT ROLENAME FROM RoleDefinition WHERE ROLEID = ?", roleId);
        return new JSONObject().put("org_role", new JSONObject().put("id", roleId.toString()).put("name", name));
    }
}
