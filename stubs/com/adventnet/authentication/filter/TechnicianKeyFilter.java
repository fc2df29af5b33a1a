// Stand-in for the service-desk platform's sign-in: a request names its technician by API key (header "authtoken" or
// parameter "TECHNICIAN_KEY", table TechnicianKeyDefinition); without a valid key it is refused (401). The technician
// becomes the current user (AuthUtil) that ServiceDeskUtil and request.isUserInRole answer from. The v1 sign-in
// (/sdpapi/auth), which hands out a key for a login name and password, is the one call made without a key. The call
// works in the technician's default help desk (MDHThreadLocal, MDHSettings.getUserDefaultHelpdesk).
package com.adventnet.authentication.filter;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class TechnicianKeyFilter implements Filter {

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        Credential previous = AuthUtil.getUserCredential();
        String key = request.getHeader("authtoken");
        if (key == null || key.isEmpty()) {
            key = request.getParameter("TECHNICIAN_KEY");
        }
        Long loginId = TechnicianKeyUtil.getInstance().getLoginIDForKey(key);
        Credential credential = loginId != null ? AuthUtil.getCredentialForLogin(loginId) : null;
        if (credential == null && "/sdpapi".equals(request.getServletPath()) && "/auth".equals(request.getPathInfo())) {
            chain.doFilter(request, response);
            return;
        }
        if (credential == null) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write("{\"response_status\":{\"status_code\":4001,\"status\":\"failed\",\"messages\":[{\"message\":"
                    + "\"A valid technician key is needed: header authtoken or parameter TECHNICIAN_KEY\"}]}}");
            return;
        }
        Long helpdesk = MDHThreadLocal.getHelpdesk();
        try {
            MDHThreadLocal.loadHelpdeskDetails(MDHSettings.getInstance().getUserDefaultHelpdesk(credential.getUserId(), request));
        } catch (Exception e) {
            throw new ServletException(e);
        }
        AuthUtil.setUserCredential(credential);
        request.setAttribute("userId", credential.getUserId());
        try {
            chain.doFilter(new SignedInRequest(request, credential), response);
        } finally {
            AuthUtil.setUserCredential(previous);
            MDHThreadLocal.setHelpdeskId(helpdesk);
        }
    }

    /** The request of a signed-in technician: its roles and login name. */
    static class SignedInRequest extends HttpServletRequestWrapper {
        private final Credential credential;

        SignedInRequest(HttpServletRequest request, Credential credential) {
            super(request);
            this.credential = credential;
        }

        @Override
        public boolean isUserInRole(String role) {
            return AuthUtil.hasRole(credential.getRoles(), role);
        }

        @Override
        public String getRemoteUser() {
            return credential.getLoginName();
        }

        @Override
        public Principal getUserPrincipal() {
            return credential::getLoginName;
        }
    }
}
