// Stand-in for the service-desk platform's SiteUtil.
package com.adventnet.servicedesk.setup.util;

import java.util.ArrayList;

public class SiteUtil {
    private static SiteUtil instance = new SiteUtil();

    public static SiteUtil getInstance() {
        return instance;
    }

    // TODO-H MSPUserBeanValidator.java:568 decl
    public ArrayList<Long> getSitesForConfig(int num, String name, Long id) {
        return null;
    }
}
