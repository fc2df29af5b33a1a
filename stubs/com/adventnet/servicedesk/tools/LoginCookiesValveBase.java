// Stand-in for the service-desk platform's LoginCookiesValveBase: a Tomcat valve that wraps each request in
// MSPHttpRequestWrapper; when the first path segment is an account's login URL, the request goes on to the path
// without it (/<login URL>/api/v3/accounts reaches /api/v3/accounts), the login URL in its attribute "account_uri".
package com.adventnet.servicedesk.tools;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;

public class LoginCookiesValveBase extends ValveBase {
    static final Logger logger = Logger.getLogger(LoginCookiesValveBase.class.getName());

    public LoginCookiesValveBase() {
        super(true);
    }

    @Override
    public void invoke(Request request, Response response) throws IOException, ServletException {
        MSPHttpRequestWrapper wrapper = new MSPHttpRequestWrapper(request.getRequest());
        String uri = request.getRequestURI();
        String trimmed = wrapper.getRequestURI();
        if (uri != null && trimmed != null && !uri.equals(trimmed)) {
            String contextPath = request.getContextPath();
            String path = trimmed.startsWith(contextPath) ? trimmed.substring(contextPath.length()) : trimmed;
            if (path.isEmpty()) {
                path = "/";
            }
            wrapper.setAttribute("account_uri", uri.substring(contextPath.length()).split("/")[1]);
            request.getServletContext().getRequestDispatcher(path).forward(wrapper, response.getResponse());
            return;
        }
        getNext().invoke(request, response);
    }
}
