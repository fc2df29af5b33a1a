// Stand-in for the service-desk platform's WOTemplateUtil: request templates (table RequestTemplate_List); a
// catalog (service) template is one tied to a service.
package com.adventnet.servicedesk.utils;

public class WOTemplateUtil {
    private static WOTemplateUtil instance = new WOTemplateUtil();

    public static WOTemplateUtil getInstance() {
        return instance;
    }

    public Boolean isCatalogTemplate(Long templateId) {
        return SDQueryUtil.value("SELECT 1 FROM RequestTemplate_List WHERE TEMPLATEID = ? AND SERVICEID IS NOT NULL", templateId) != null;
    }
}
