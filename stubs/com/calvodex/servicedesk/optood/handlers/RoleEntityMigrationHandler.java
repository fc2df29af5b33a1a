// Stand-in for the service-desk platform's RoleEntityMigrationHandler: the migration of roles from an on-premise
// service desk.
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import org.json.JSONObject;

public class RoleEntityMigrationHandler extends DefaultEntityMigrationHandler {
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        return new JSONObject();
    }
}
