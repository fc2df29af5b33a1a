// Stand-in for the service-desk platform's CommonAssetUtil.
package com.adventnet.servicedesk.common.util;

import javax.servlet.http.HttpServletRequest;

public class CommonAssetUtil {
    private static CommonAssetUtil instance = new CommonAssetUtil();

    public static CommonAssetUtil getInstance() {
        return instance;
    }

    // TODO-H MSPCommonListPreProcessor.java:31 decl
    public String getCookieValue(HttpServletRequest httpServletRequest, String name) {
        return name;
    }

    // TODO-H MSPCommonListPreProcessor.java:166 arg
    public Long getLicenseStatusId(String name) {
        return null;
    }

    // TODO-H MSPAPIServlet.java:315 assign
    public Long getAssetSiteId(Long id) {
        return id;
    }
}
