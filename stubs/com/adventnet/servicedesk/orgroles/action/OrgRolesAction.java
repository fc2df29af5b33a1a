// Stand-in for the service-desk platform's organisation roles screen (/OrgRoles.do): POST adds the role named "name"
// (RoleDefinition, OrgRoles); GET lists the organisation roles.
package com.adventnet.servicedesk.orgroles.action;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class OrgRolesAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject answer = new JSONObject();
        String name = request.getParameter("name");
        if ("POST".equalsIgnoreCase(request.getMethod()) && name != null && !name.trim().isEmpty()) {
            Row role = new Row("RoleDefinition");
            role.set("ROLENAME", name.trim());
            DataAccess.add(role);
            Row orgRole = new Row("OrgRoles");
            orgRole.set("ORGROLEID", role.get("ROLEID"));
            DataAccess.add(orgRole);
            answer.put("org_role", new JSONObject().put("id", role.get("ROLEID").toString()).put("name", name.trim()));
        }
        for (Object[] row : SDQueryUtil.rows("SELECT r.ROLEID, r.ROLENAME FROM OrgRoles o JOIN RoleDefinition r ON r.ROLEID = o.ORGROLEID ORDER BY r.ROLENAME")) {
            answer.append("org_roles", new JSONObject().put("id", row[0].toString()).put("name", row[1]));
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(answer.toString());
        return null;
    }
}
