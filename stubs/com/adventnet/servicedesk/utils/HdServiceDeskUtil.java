// Stand-in for the service-desk platform's HdServiceDeskUtil: the help desk's view of users, sites and statuses; it
// answers from ServiceDeskUtil and the tables StatusDefinition, DepartmentDefinition and GlobalConfig.
package com.adventnet.servicedesk.utils;

import java.util.ArrayList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class HdServiceDeskUtil {
    private static HdServiceDeskUtil instance = new HdServiceDeskUtil();

    public static HdServiceDeskUtil getInstance() {
        return instance;
    }

    /** Puts the map's entries as [key, value] pairs in a request attribute, after a first pair for the default key. */
    public static void getAsArrayListWithDefault(Map map, HttpServletRequest request, String attributeName, Long defaultKey) {
        ArrayList list = new ArrayList();
        if (defaultKey != null && !map.containsKey(defaultKey)) {
            list.add(new Object[]{defaultKey, ""});
        }
        for (Object o : map.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            list.add(new Object[]{e.getKey(), e.getValue()});
        }
        request.setAttribute(attributeName, list);
    }

    public boolean getIsPending(Long statusId) {
        return Boolean.TRUE.equals(SDQueryUtil.value("SELECT ISPENDING FROM StatusDefinition WHERE STATUSID = ?", statusId));
    }

    public Long getStatusID(String statusName) {
        return SDQueryUtil.longValue("SELECT STATUSID FROM StatusDefinition WHERE LOWER(STATUSNAME) = LOWER(?)", statusName);
    }

    public boolean isSiteEnabled() {
        return ServiceDeskUtil.getInstance().isSiteEnabled();
    }

    public Long getRequesterSite(Long userId) {
        return ServiceDeskUtil.getInstance().getRequesterSite(userId);
    }

    public Map getAllSite() {
        return ServiceDeskUtil.getInstance().getAllSite();
    }

    public boolean isTechnicianCheck(Long userId) {
        return ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
    }

    public boolean isSystemUserInAPI() {
        return ServiceDeskUtil.getInstance().isSystemUserInAPI();
    }

    /** The sites the user works in: every active site for an administrator. */
    public Map getUserSites(Long userId) {
        return ServiceDeskUtil.getInstance().getSites(userId, null);
    }

    public void populateSystemLog(String module, String category, String message, String details, int level, int type) {
        ServiceDeskUtil.getInstance().populateSystemLog(module, category, message, details, level, type);
    }

    public Long getUserId() {
        return ServiceDeskUtil.getInstance().getUserId();
    }

    public boolean isUserContainsRole(String role) {
        return ServiceDeskUtil.getInstance().isUserContainsRole(role);
    }

    public boolean isTechnicianInAPIContext() {
        return ServiceDeskUtil.getInstance().isTechnician();
    }

    /** Phone system (CTI) integration: a product setting, off. */
    public boolean isCTIEnabled() {
        return GlobalConfigUtil.isProductSettingEnabled("feature.cti", false);
    }

    /** A default configuration flag: its GlobalConfig value (category DefaultConfig). */
    public boolean getDefaultConfigValue(String name) {
        return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("DefaultConfig", name);
    }

    public Long getSiteOfDepartment(long deptId) {
        return SDQueryUtil.longValue("SELECT SITEID FROM DepartmentDefinition WHERE DEPTID = ?", deptId);
    }
}
