// Stand-in for the service-desk platform's SamlAction: the SAML settings action; there is no identity provider here.
// POST method=saveIdp (id, name, accounts, isDefault) gives the service provider its identity provider (a SAMLIDP row)
// and accounts; method=enable (id) turns its sign-on on; method=hideLoginForm (id, hide) hides or shows the password form
// of its accounts' login page; GET id answers the settings of the service provider. All go through the edition's SAML
// utility.
package com.calvodex.servicedesk.authentication.saml.action;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SamlAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String method = request.getParameter("method");
        if ("GET".equalsIgnoreCase(request.getMethod()) && method == null && request.getParameter("id") != null) {
            writeResponse(response, SDPSamlUtil.getInstance().getSamlProperties(Long.parseLong(request.getParameter("id")), new SDResourceBundle(request)));
            return null;
        }
        if (!"POST".equalsIgnoreCase(request.getMethod()) || !("saveIdp".equals(method) || "enable".equals(method) || "hideLoginForm".equals(method))) {
            return mapping.findForward("samlPage");
        }
        SDPSamlUtil util = SDPSamlUtil.getInstance();
        JSONObject status = new JSONObject();
        if ("enable".equals(method)) {
            util.enableSaml(request, status);
        } else if ("hideLoginForm".equals(method)) {
            util.setHideLoginForm(Boolean.parseBoolean(request.getParameter("hide")), request);
            status.put("status", "success");
        } else {
            try {
                Long idpId = SDQueryUtil.longValue("SELECT IDPID FROM IdpMapping WHERE SPID = ?", util.getIdFromRequest(request));
                if (idpId == null) {
                    Row idp = new Row("SAMLIDP");
                    DataAccess.add(idp);
                    idpId = idp.getLong("ID");
                }
                util.addMappingDetails(request, idpId);
                status.put("status", "success").put("idp_id", idpId);
            } catch (Exception e) {
                status.put("status", "failure").put("message", e.getMessage());
            }
        }
        writeResponse(response, status);
        return null;
    }

    protected void writeResponse(HttpServletResponse response, JSONObject json) throws Exception {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        out.print(json.toString());
        out.close();
    }
}
