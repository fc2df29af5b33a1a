// Stand-in for the service-desk platform's login page, at the desk's root and at an account's login URL (which the login URL
// valve names in the request attribute "account_uri"): where its SAML sign-in starts (the SAML utility's getSamlRequestURI,
// asked with input_data {"account_uri"} of that login URL, else with the host) and whether its password form is hidden
// (isLoginFormCollapsed, for the account of that login URL, else of the host's login web URL); answered as JSON.
package com.adventnet.authentication;

import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;

import java.io.IOException;
import java.net.URI;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class LoginPageServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        Object loginUrl = request.getAttribute("account_uri");
        String inputData = request.getParameter("input_data") == null && loginUrl != null
                ? new JSONObject().put("account_uri", loginUrl).toString() : request.getParameter("input_data");
        Long accountId = inputData != null
                ? SDQueryUtil.longValue("SELECT ORG_ID FROM AccountDefinition WHERE LOWER(LOGIN_URI) = LOWER(?)", new JSONObject(inputData).optString("account_uri", null))
                : SDQueryUtil.longValue("SELECT ORG_ID FROM AccountDefinition WHERE LOWER(LOGIN_WEBURI) = LOWER(?)", request.getServerName());
        HttpServletRequest page = new HttpServletRequestWrapper(request) {
            @Override
            public String getParameter(String name) {
                return "input_data".equals(name) ? inputData : super.getParameter(name);
            }
        };
        try {
            SDPSamlUtil util = SDPSamlUtil.getInstance();
            URI samlStart = util.getSamlRequestURI(page);
            JSONObject answer = new JSONObject().put("saml_url", samlStart == null ? JSONObject.NULL : samlStart.toString())
                    .put("login_form_collapsed", util.isLoginFormCollapsed(accountId));
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().print(answer);
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
}
