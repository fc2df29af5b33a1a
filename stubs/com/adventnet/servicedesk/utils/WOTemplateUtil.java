// Stand-in for the service-desk platform's WOTemplateUtil.
package com.adventnet.servicedesk.utils;

public class WOTemplateUtil {
    private static WOTemplateUtil instance = new WOTemplateUtil();

    public static WOTemplateUtil getInstance() {
        return instance;
    }

    // TODO-H MSPRequestTemplateAPIHandler.java:288 decl
    public Boolean isCatalogTemplate(Long id) {
        return null;
    }
}
