/*
 * Reshapes a region's exported JSON. Each role association loses its region, its id and the
 * display_name of its nested org_role, and the list moves from role_associations to orgroles. The
 * object passed in is changed and then returned.
 */
package com.calvodex.servicedesk.optood.handlers;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPRegionMigrationHandler extends DefaultEntityMigrationHandler {

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        JSONObject entityJSON = (JSONObject)entityData.get(this.entityName);
        if (entityJSON.has("role_associations")) {
            JSONArray roleAssociation = entityJSON.getJSONArray("role_associations");
            for (int i = 0; i < roleAssociation.length(); ++i) {
                JSONObject orgRoleJSON = roleAssociation.getJSONObject(i);
                orgRoleJSON.remove("region");
                orgRoleJSON.remove("id");
                // Every association entry must hold an org_role object, because getJSONObject
                // throws when that key is absent.
                orgRoleJSON.getJSONObject("org_role").remove("display_name");
            }
            entityJSON.put("orgroles", roleAssociation);
        }
        entityJSON.remove("role_associations");
        return entityData;
    }
}
