// Stand-in for the service-desk platform's SAML sign-on response servlet (/SamlResponseServlet, the service provider's
// ACS URL). No identity provider is reached: the user it vouches for is the parameter NameID, its other user attributes
// are the other parameters, each claim as the SAML utility accepts it for the service provider and its identity provider
// (getIdpId, getIdpClaimValue; one it drops, such as an account the service provider does not serve, is refused), and "id" names the service provider
// (one without a mapping is refused). A user signing in for the first time is added by the edition's dynamic user class
// (util-classes.properties DYNAMIC_USER_IMPL). Answers the signed-in user as JSON.
package com.adventnet.authentication.saml;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.cmdb.util.DynamicUserImpl;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SamlResponseServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            SDPSamlUtil util = SDPSamlUtil.getInstance();
            String userName = request.getParameter("NameID");
            Long spId = util.getIdFromRequest(request);
            if (spId != null && SDQueryUtil.value("SELECT 1 FROM IdpMapping m JOIN SAMLSP s ON s.ID = m.SPID WHERE m.SPID = ?", spId) == null) {
                throw new IllegalStateException("Service provider " + spId + " is not set up");
            }
            if (!util.isSAMLEnabled(request) || userName == null || userName.isEmpty()) {
                throw new IllegalStateException("SAML sign-on is not enabled for this service provider, or no user was named");
            }
            Map<String, List<String>> claims = new HashMap<>();
            request.getParameterMap().forEach((name, values) -> claims.put(name, Arrays.asList(values)));
            claims.remove("id");
            claims.remove("NameID");
            Long idpId = util.getIdpId(request);
            Map<String, String> attributes = new HashMap<>();
            for (String name : claims.keySet()) {
                String value = util.getIdpClaimValue(spId, idpId == null ? -1L : idpId, claims, name, false);
                if (value == null) {
                    throw new IllegalStateException("The claim " + name + " is not accepted for this service provider");
                }
                attributes.put(name, value);
            }
            Long userId = AuthUtil.getUserId(userName, null);
            answer.put("added", userId == null);
            if (userId == null) {
                DynamicUserImpl users = (DynamicUserImpl) ServiceDeskUtil.getUtilClassInstance("DYNAMIC_USER_IMPL", null);
                userId = users.addUser(userName, null, spId, attributes);
            }
            answer.put("status", "success").put("user_id", userId);
        } catch (Exception e) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            answer.put("status", "failure").put("message", String.valueOf(e.getMessage()));
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().print(answer);
    }
}
