// Stand-in for the service-desk platform's SDRequestWrapper: a request wrapper (parameters, attributes and roles of the
// wrapped request).
package com.calvodex.servicedesk.framework.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SDRequestWrapper extends HttpServletRequestWrapper {

    public SDRequestWrapper(HttpServletRequest request) {
        super(request);
    }
}
