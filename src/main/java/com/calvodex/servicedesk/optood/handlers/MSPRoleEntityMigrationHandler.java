/*
 * Adjusts the permissions of a role that the parent handler has already exported. When the role
 * holds ViewAssociatedAccountData, its site-level permissions are translated:
 * ViewAssociatedSiteData is dropped, and either spelling of the site restriction becomes
 * RestrictCustomerAccess. Roles without that permission keep their list unchanged. The result is
 * the role wrapped in a new object under the key role.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPRoleEntityMigrationHandler extends RoleEntityMigrationHandler {
    private static Logger logger = Logger.getLogger(MSPRoleEntityMigrationHandler.class.getName());

    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        JSONObject jObj = super.getData(parentEntityDetails);

        JSONObject role = jObj.getJSONObject("role");
        role.getString("name");

        JSONArray rolePermissionsArr = role.getJSONArray("permissions");
        int len = rolePermissionsArr.length();

        // This first scan only decides whether the rewrite below runs at all.
        boolean hasViewAssociatedAccountData = false;
        for (int i = 0; i < len; i++) {

            JSONObject permissionObj = rolePermissionsArr.getJSONObject(i);
            String permissionName = permissionObj.getString("name");

            if ("ViewAssociatedAccountData".equals(permissionName)) {
                hasViewAssociatedAccountData = true;
                break;
            }
        }

        JSONArray modifiedRoleArr = new JSONArray();
        if (hasViewAssociatedAccountData) {
            for (int i = 0; i < len; i++) {
                JSONObject permissionObj = rolePermissionsArr.getJSONObject(i);
                String permissionName = permissionObj.getString("name");

                if ("ViewAssociatedSiteData".equals(permissionName)) {
                    continue;
                } else if ("Restrict site access".equals(permissionName) || "RestrictSiteAccess".equals(permissionName)) {
                    // The replacement entry carries only the name, so any other fields of the
                    // original permission entry are not kept.
                    JSONObject rsAJson = new JSONObject().put("name", "RestrictCustomerAccess");
                    permissionObj = rsAJson;
                }
                modifiedRoleArr.put(permissionObj);
            }
        }

        // The list is empty only when the rewrite did not run, since a run always keeps the
        // ViewAssociatedAccountData entry. In that case the original array is put back.
        if (modifiedRoleArr.length() > 0) {
            role.put("permissions", modifiedRoleArr);
        } else {
            role.put("permissions", rolePermissionsArr);
        }

        return new JSONObject().put("role", role);
    }
}
