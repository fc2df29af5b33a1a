// Stand-in for the service-desk platform's RoleDefAction: the role form action; adding a role writes it (AaaRole) with the permissions the form's hooks add (RoleToPermission), and a given role's permissions go back to the form.
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.RoleDefForm;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RoleDefAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (request.getParameter("cancel") != null) {
            setFormValuesNull((RoleDefForm) form);
        } else if (request.getParameter("addButton") != null && "post".equalsIgnoreCase(request.getMethod())) {
            DataObject aaaRoleTbl = DataAccess.constructDataObject();
            Row role = new Row("AaaRole");
            role.set("NAME", request.getParameter("roleName"));
            role.set("DESCRIPTION", request.getParameter("description"));
            aaaRoleTbl.addRow(role);
            aaaRoleTbl = DataAccess.add(aaaRoleTbl);
            Object roleID = aaaRoleTbl.getFirstValue("AaaRole", "ROLE_ID");
            DataObject roleDO = checkAndAddMSPRole(form, aaaRoleTbl, DataAccess.constructDataObject(), roleID);
            if (!roleDO.isEmpty()) {
                DataAccess.add(roleDO);
            }
            request.setAttribute("roleID", roleID);
        }
        Object roleID = request.getParameter("roleID") != null ? request.getParameter("roleID") : request.getAttribute("roleID");
        if (roleID != null && String.valueOf(roleID).matches("\\d+")) {
            // the role's permissions by module: the billing contract ones, and the account ones
            ArrayList account = new ArrayList();
            ArrayList billing = new ArrayList();
            DataObject permissions = DataAccess.get("RoleToPermission", new Criteria(Column.getColumn("RoleToPermission", "ROLE_ID"), Long.valueOf(roleID.toString()), 0));
            if (permissions.containsTable("RoleToPermission")) {
                Iterator it = permissions.getRows("RoleToPermission");
                while (it.hasNext()) {
                    String permission = (String) ((Row) it.next()).get("PERMISSION");
                    (permission.endsWith("BillingContract") ? billing : account).add(permission);
                }
            }
            HashMap modules = new HashMap();
            modules.put("Account", account);
            modules.put("BillingContract", billing);
            setMSPRoleInForm(form, modules);
        }
        return mapping.findForward("rolePage");
    }

    /** The plain default: no permissions beyond the form's own. */
    protected DataObject checkAndAddMSPRole(ActionForm form, DataObject aaaRoleTbl, DataObject roleDO, Object roleID) throws Exception {
        return roleDO;
    }

    /** The plain default: the form keeps its values. */
    protected void setMSPRoleInForm(ActionForm form, HashMap mspRolesHashMap) throws Exception {
    }

    /** Adds an AaaRoleToPermission-style row to roleDO for each permission. */
    protected DataObject addPermissionsIntoRoleDO(DataObject aaaRoleTbl, DataObject roleDO, Object roleID, String[] permissions) throws Exception {
        for (String permission : permissions) {
            Row row = new Row("RoleToPermission");
            row.set("ROLE_ID", roleID);
            row.set("PERMISSION", permission);
            roleDO.addRow(row);
        }
        return roleDO;
    }

    protected void setFormValuesNull(RoleDefForm roleForm) {
    }
}
