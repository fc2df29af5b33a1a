// Stand-in for the service-desk platform's RoleDefAction: the role form action.
package com.adventnet.servicedesk.setup.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.RoleDefForm;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RoleDefAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (request.getParameter("cancel") != null) {
            setFormValuesNull((RoleDefForm) form);
        }
        return mapping.findForward("rolePage");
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
