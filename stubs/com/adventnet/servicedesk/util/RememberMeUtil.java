// Stand-in for the service-desk platform's RememberMeUtil.
package com.adventnet.servicedesk.util;

import javax.servlet.http.HttpServletRequest;

public class RememberMeUtil {
    // TODO-H MSPNodeDiscoveryAction.java:57 arg
    public String getCookieValue(HttpServletRequest httpServletRequest, String name) {
        return null;
    }

    // TODO-H MSPUserAPIUtil.java:939 assign
    public Long getAccountID(Long id) {
        return id;
    }
}
