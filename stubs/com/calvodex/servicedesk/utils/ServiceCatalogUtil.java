// Stand-in for the service-desk platform's ServiceCatalogUtil: service templates (table RequestTemplate_List, a
// service template being one tied to a service).
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Map;

public class ServiceCatalogUtil {
    private static ServiceCatalogUtil instance = new ServiceCatalogUtil();

    public static ServiceCatalogUtil getInstance() {
        return instance;
    }

    public Map getServiceMap() {
        Map map = new HashMap();
        for (Object[] r : SDQueryUtil.rows("SELECT TEMPLATEID, TEMPLATENAME FROM RequestTemplate_List WHERE SERVICEID IS NOT NULL")) {
            map.put(((Number) r[0]).longValue(), r[1]);
        }
        return map;
    }

    public String getServiceTemplateName(Long templateId) {
        return SDQueryUtil.stringValue("SELECT TEMPLATENAME FROM RequestTemplate_List WHERE TEMPLATEID = ?", templateId);
    }

    public boolean checkTemplateAvailability4User(Long templateId) {
        if (ServiceDeskUtil.getInstance().isTechnician()) {
            return SDQueryUtil.value("SELECT 1 FROM RequestTemplate_List WHERE TEMPLATEID = ?", templateId) != null;
        }
        return SDQueryUtil.value("SELECT 1 FROM RequestTemplate_List WHERE TEMPLATEID = ? AND SHOWTOREQUESTER = TRUE", templateId) != null;
    }

}
