// Stand-in for the service-desk platform's ServiceDeskUtil: the signed-in user (AuthUtil, set by the sign-in filter),
// users, roles and sites read from their tables (AaaLogin, AaaAuthorizedRole, AaaRole, SDUser, UserSiteMapping,
// UserDepartment, DepartmentDefinition, SiteDefinition, SDOrganization...), settings from GlobalConfig and
// mspdesk.properties. No licence key: getLicenseType() is null; the edition (MSP, not SCP) is a product setting.
package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ServiceDeskUtil {
    private static final Logger LOGGER = Logger.getLogger(ServiceDeskUtil.class.getName());
    private static ServiceDeskUtil instance = new ServiceDeskUtil();
    private static Properties utilClasses;

    public static boolean isIT360 = GlobalConfigUtil.isProductSettingEnabled("product.it360", false);
    public static boolean IS_TIMESHEET_ENABLED = GlobalConfigUtil.isProductSettingEnabled("feature.timesheet", false);
    public static boolean IS_MAPS_ENABLED = GlobalConfigUtil.isProductSettingEnabled("feature.maps", false);
    public static boolean IS_NOTIFY_CC_USERS_ENABLED = GlobalConfigUtil.isProductSettingEnabled("feature.notify_cc_users", false);

    private static final String SITES_SQL = "SELECT s.SITEID, o.NAME FROM SiteDefinition s JOIN SDOrganization o ON o.ORG_ID = s.SITEID";

    public static ServiceDeskUtil getInstance() {
        return instance;
    }

    // ------------------------------------------------------------------ edition and settings

    public static boolean isMSPLicense() {
        return GlobalConfigUtil.isProductSettingEnabled("product.msp", true);
    }

    public static boolean isSCPLicense() {
        return GlobalConfigUtil.isProductSettingEnabled("product.scp", false);
    }

    /** No licence key is held: there is no licence type. */
    public String getLicenseType() {
        return null;
    }

    /** No licence key is held, so no trial licence either. */
    public boolean isTrialLicense() {
        return false;
    }

    public boolean isAssetBuild() {
        return GlobalConfigUtil.isProductSettingEnabled("product.asset_build", false);
    }

    public boolean isModuleEnabled(String module) {
        return GlobalConfigUtil.isProductSettingEnabled("module." + module + ".enabled", true);
    }

    public boolean isSiteEnabled() {
        return GlobalConfigUtil.isProductSettingEnabled("feature.sites", true);
    }

    public boolean isPageScriptEnabled() {
        return GlobalConfigUtil.isProductSettingEnabled("feature.page_script", false);
    }

    public boolean isZohoAssistEnabled() {
        return GlobalConfigUtil.isProductSettingEnabled("feature.remote_assist", false);
    }

    public boolean isGlobalFAFREnabled() {
        return GlobalConfigUtil.isProductSettingEnabled("feature.global_fafr", false);
    }

    /** A parameter of GlobalConfig; without a row, the product setting "category.parameter" (e.g. Integration.EnableV1APIConverter). */
    public Object getGlobalConfigParamValue(String category, String parameter) {
        String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
        return value != null ? value : GlobalConfigUtil.getProductSetting(category + "." + parameter, null);
    }

    public boolean getGlobalConfigParamValueAsBooleanLiteral(String category, String parameter) {
        return "true".equalsIgnoreCase((String) getGlobalConfigParamValue(category, parameter));
    }

    public String getDefaultCurrency() {
        return GlobalConfigUtil.getProductSetting("currency", "$");
    }

    public String getWeekStartDay() {
        return GlobalConfigUtil.getProductSetting("week.start_day", "1");
    }

    public String getScheme() {
        return "http";
    }

    public Object getSDHostName() {
        return GlobalConfigUtil.getProductSetting("http.host", "127.0.0.1");
    }

    public String getPort() {
        return GlobalConfigUtil.getProductSetting("http.port", "8080");
    }

    public String getSDWebUrl() {
        return getSDHostName() + ":" + getPort();
    }

    /** The server's home: the folder that holds its conf folder. */
    public String getServerHomeDir() {
        return new File(SDDataManager.getInstance().getConfDir()).getParent();
    }

    public String getAttachmentPath() {
        return GlobalConfigUtil.getProductSetting("attachment.dir", new File(System.getProperty("user.dir"), "target/fileAttachments").getPath());
    }

    /** The MSP class registered for a utility name (util-classes.properties), one instance per call, made with the given constructor arguments. */
    public static Object getUtilClassInstance(String name, Object[] args) {
        try {
            synchronized (ServiceDeskUtil.class) {
                if (utilClasses == null) {
                    utilClasses = new Properties();
                    try (InputStream in = ServiceDeskUtil.class.getResourceAsStream("/util-classes.properties")) {
                        if (in != null) {
                            utilClasses.load(in);
                        }
                    }
                }
            }
            String className = utilClasses.getProperty(name);
            if (className == null) {
                return null;
            }
            Object[] given = args == null ? new Object[0] : args;
            Constructor<?> c = null;
            for (Constructor<?> candidate : Class.forName(className).getDeclaredConstructors()) {
                if (candidate.getParameterCount() == given.length) {
                    c = candidate;
                }
            }
            c.setAccessible(true);
            return c.newInstance(given);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "No utility class for " + name, e);
            return null;
        }
    }

    // ------------------------------------------------------------------ the signed-in user

    public Long getUserId() {
        Credential c = AuthUtil.getUserCredential();
        return c != null ? c.getUserId() : null;
    }

    public Long getLoggedInUserID(HttpServletRequest request) {
        return getUserId();
    }

    public Long getUserIdFromAPIContext() {
        return getUserId();
    }

    public Credential getLoggedInUserCredentials() {
        return AuthUtil.getUserCredential();
    }

    public boolean isUserContainsRole(String role) {
        Credential c = AuthUtil.getUserCredential();
        return c != null && AuthUtil.hasRole(c.getRoles(), role);
    }

    public boolean isUserContainsRoleInAPIContext(String role) {
        return isUserContainsRole(role);
    }

    public boolean isUserContainsRole(String role, Long userId) {
        return userId != null && AuthUtil.hasRole(getRolesForUser(userId), role);
    }

    /** Whether the user holds all the roles (all) or any of them. */
    public boolean isUserContainsRole(String[] roles, Long userId, boolean all) {
        List<String> held = getRolesForUser(userId);
        for (String role : roles) {
            if (AuthUtil.hasRole(held, role) != all) {
                return !all;
            }
        }
        return all;
    }

    public List<String> getRolesForUser(Long userId) {
        return AuthUtil.getRoles(userId);
    }

    public static AuthorizationUtil getSDAuthorizationUtil() {
        return new AuthorizationUtil();
    }

    /** The platform's authorisation check: the request's roles. */
    public static class AuthorizationUtil {
        public boolean isUserPermitted(HttpServletRequest request, String role) {
            return request.isUserInRole(role);
        }
    }

    /**
     * A technician is a user the tables name as one: a portal technician, mapped to accounts as a technician, or
     * one of the help desk's crew (HelpDeskCrew). Requesters who sign in hold API keys too.
     */
    public boolean isTechnicianCheck(Long userId) {
        return userId != null && SDQueryUtil.value("SELECT 1 FROM PortalTechnicians WHERE USERID = ? UNION SELECT 1 FROM TechnicianAccountMapping WHERE TECHNICIANID = ?"
                + " UNION SELECT 1 FROM HelpDeskCrew WHERE TECHNICIANID = ?", userId, userId, userId) != null;
    }

    public boolean isTechnician() {
        return isTechnicianCheck(getUserId());
    }

    public boolean isLoggedInUserRequester() {
        return getUserId() != null && !isTechnician();
    }

    public String getUserType(Long userId) {
        return isTechnicianCheck(userId) ? "Technician" : "Requester";
    }

    public String getUserType() {
        return getUserType(getUserId());
    }

    /** The system user: the login named in the setting system.login; -1 (nobody) when there is no such login. */
    public Long getSystemUser() {
        Long user = SDQueryUtil.longValue("SELECT USER_ID FROM AaaLogin WHERE LOWER(NAME) = LOWER(?)", GlobalConfigUtil.getProductSetting("system.login", "system"));
        return user != null ? user : Long.valueOf(-1L);
    }

    public boolean isSystemUserInAPI() {
        Long system = getSystemUser();
        return system != null && system.equals(getUserId());
    }

    /** Restricted technicians, sales representatives and user types are not kept in these tables. */
    public boolean isRestrictedAccess() {
        return false;
    }

    public boolean isSalesRepSDUserType() {
        return false;
    }

    public boolean isSalesRepSDUserType(Long userId) {
        return false;
    }

    public Long getSDUserTypeID(String userType) {
        return null;
    }

    public Long getSDUserTypeID(Long userId) {
        return null;
    }

    /** The tab the user last opened: the platform's UI state, not kept here. */
    public Object getUserTabMapValue() {
        return null;
    }

    /** Technicians allowed on every site: the administrators (role SDAdmin). */
    public Map getSDAllAccessTechnicians(Object unused) {
        Map map = new LinkedHashMap();
        for (Object[] r : SDQueryUtil.rows("SELECT DISTINCT l.USER_ID, l.NAME FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID"
                + " JOIN AaaAuthorizedRole ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE r.NAME = ?", "SDAdmin")) {
            map.put(((Number) r[0]).longValue(), r[1]);
        }
        return map;
    }

    /** A new random password for a login the API enables. */
    public String getUserPassword() {
        return java.util.UUID.randomUUID().toString().substring(0, 12);
    }

    public boolean isLoginNotificationEnabled(Long userId) {
        return getGlobalConfigParamValueAsBooleanLiteral("Login", "NotifyUser");
    }

    // ------------------------------------------------------------------ users

    public String getUserName(long userId) {
        List<Object[]> r = SDQueryUtil.rows("SELECT FIRSTNAME, LASTNAME FROM SDUser WHERE USERID = ?", userId);
        if (r.isEmpty()) {
            return null;
        }
        return r.get(0)[1] != null ? r.get(0)[0] + " " + r.get(0)[1] : (String) r.get(0)[0];
    }

    public Long getUserIdForName(String name) {
        return SDQueryUtil.longValue("SELECT USERID FROM SDUser WHERE LOWER(FIRSTNAME) = LOWER(?) OR LOWER(CONCAT(FIRSTNAME, ' ', LASTNAME)) = LOWER(?)", name, name);
    }

    public Object getUserEMailID(Long userId) {
        return SDQueryUtil.value("SELECT c.EMAILID FROM AaaUserContactInfo uc JOIN AaaContactInfo c ON c.CONTACTINFO_ID = uc.CONTACTINFO_ID WHERE uc.USER_ID = ?", userId);
    }

    public Long getUserIdForMail(String email) {
        return SDQueryUtil.longValue("SELECT uc.USER_ID FROM AaaUserContactInfo uc JOIN AaaContactInfo c ON c.CONTACTINFO_ID = uc.CONTACTINFO_ID WHERE LOWER(c.EMAILID) = LOWER(?)", email);
    }

    public Long getUserDeptID(Long userId) {
        return SDQueryUtil.longValue("SELECT DEPTID FROM UserDepartment WHERE USERID = ?", userId);
    }

    public Object getUserDeptName(Long userId) {
        return SDQueryUtil.value("SELECT d.DEPTNAME FROM UserDepartment ud JOIN DepartmentDefinition d ON d.DEPTID = ud.DEPTID WHERE ud.USERID = ?", userId);
    }

    public Object getLoginNameFor(Long userId) {
        return SDQueryUtil.value("SELECT NAME FROM AaaLogin WHERE USER_ID = ?", userId);
    }

    public String getDomainNameForUserId(Long userId) {
        return SDQueryUtil.stringValue("SELECT DOMAINNAME FROM AaaLogin WHERE USER_ID = ?", userId);
    }

    public Integer getManagerRole(Long userId) {
        String role = SDQueryUtil.stringValue("SELECT MANAGERROLE FROM UserManager WHERE USERID = ?", userId);
        try {
            return role != null ? Integer.valueOf(role.trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The user's row of SDUser. */
    public DataObject getUserFromLRUCache(Long userId) throws Exception {
        return DataAccess.get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0));
    }

    public String getUserPreference(long userId, String key) {
        return SDQueryUtil.stringValue("SELECT PREFVALUE FROM UserPreference WHERE USERID = ? AND PREFKEY = ?", userId, key);
    }

    public void setUserPreference(long userId, String key, String value) {
        SDQueryUtil.execute("DELETE FROM UserPreference WHERE USERID = ? AND PREFKEY = ?", userId, key);
        SDQueryUtil.execute("INSERT INTO UserPreference (USERID, PREFKEY, PREFVALUE) VALUES (?, ?, ?)", userId, key, value);
    }

    /** A date text in the given format as milliseconds. */
    public Long getDateStringAsLong(Long userId, String date, String format) throws Exception {
        return new SimpleDateFormat(format).parse(date).getTime();
    }

    public String getRequestDisplayID(Long workOrderId) {
        return workOrderId != null ? workOrderId.toString() : null;
    }

    // ------------------------------------------------------------------ sites

    private static Map<Long, String> siteMap(String sql, Object... params) {
        Map<Long, String> map = new LinkedHashMap<>();
        for (Object[] r : SDQueryUtil.rows(sql, params)) {
            map.put(((Number) r[0]).longValue(), (String) r[1]);
        }
        return map;
    }

    public String getSiteName(Object siteId) {
        return siteId == null ? null : SDQueryUtil.stringValue("SELECT NAME FROM SDOrganization WHERE ORG_ID = ?", Long.valueOf(siteId.toString()));
    }

    public Long getSiteId(String siteName) {
        return SDQueryUtil.longValue(SITES_SQL.replace("s.SITEID, o.NAME", "s.SITEID") + " WHERE LOWER(o.NAME) = LOWER(?)", siteName);
    }

    /** Site id -> name of every site, deleted ones too. */
    public Map getAllSite() {
        return siteMap(SITES_SQL + " ORDER BY o.NAME");
    }

    public Map getAllActiveSites() {
        return siteMap(SITES_SQL + " WHERE s.ISDELETED IS NULL OR s.ISDELETED = FALSE ORDER BY o.NAME");
    }

    /** Active sites whose name holds the text, at most limit of them. */
    public Map getAllMatchingSites(boolean activeOnly, int limit, String text) {
        return siteMap(SITES_SQL + " WHERE LOWER(o.NAME) LIKE LOWER(?)" + (activeOnly ? " AND (s.ISDELETED IS NULL OR s.ISDELETED = FALSE)" : "")
                + " ORDER BY o.NAME LIMIT ?", "%" + (text != null ? text : "") + "%", limit);
    }

    /** Sites of the signed-in user: all active sites for an administrator, else the user's own. */
    public Map getSites(Object userId, String purpose) {
        Long user = userId != null ? Long.valueOf(userId.toString()) : getUserId();
        if (user != null && getRolesForUser(user).contains("SDAdmin")) {
            return getAllActiveSites();
        }
        return getUserSites(user);
    }

    public Map getUserSites(Long userId) {
        return siteMap(SITES_SQL + " JOIN UserSiteMapping m ON m.SITEID = s.SITEID WHERE m.USERID = ? ORDER BY o.NAME", userId);
    }

    public Vector<Long> getUserSiteMappingCache(Long userId) {
        Vector<Long> sites = new Vector<>();
        for (Object s : SDQueryUtil.column("SELECT SITEID FROM UserSiteMapping WHERE USERID = ?", userId)) {
            sites.add(((Number) s).longValue());
        }
        return sites;
    }

    public Vector getAssociatedSites(Long userId) {
        return getUserSiteMappingCache(userId);
    }

    private static final String DEPARTMENT_SITE_SQL = "SELECT d.SITEID FROM UserDepartment ud JOIN DepartmentDefinition d ON d.DEPTID = ud.DEPTID WHERE ud.USERID = ?";

    /** The user's site, else his department's; null when he has neither. */
    public Long getUserSite(Long userId) {
        Long site = SDQueryUtil.longValue("SELECT SITEID FROM UserSiteMapping WHERE USERID = ?", userId);
        return site != null ? site : SDQueryUtil.longValue(DEPARTMENT_SITE_SQL, userId);
    }

    /** The site of the requester's department; -1 when he has none. */
    public Long getRequesterSite(Long userId) {
        Long site = SDQueryUtil.longValue(DEPARTMENT_SITE_SQL, userId);
        return site != null ? site : Long.valueOf(-1L);
    }

    public boolean isUserPermittedForSite(String siteId, Object unused) {
        Long user = getUserId();
        if (user == null) {
            return false;
        }
        return getRolesForUser(user).contains("SDAdmin") || getUserSiteMappingCache(user).contains(Long.valueOf(siteId));
    }

    /** The site a site refers to for a setting (SiteConfigSettings), or null when it keeps its own. */
    public Long getReferedSiteID(Long siteId, int setting) {
        return SDQueryUtil.longValue("SELECT REFER_TO_SITE_ID FROM SiteConfigSettings WHERE SITEID = ? AND SITECONFIGID = ? AND SETTINGDETAIL = 'refer' AND REFER_TO_SITE_ID <> SITEID",
                siteId, setting);
    }

    /** Site -> the site it refers to for a setting, for every referring site. */
    public Map<Long, Long> getPureReferedSites(int setting) {
        Map<Long, Long> map = new LinkedHashMap<>();
        for (Object[] r : SDQueryUtil.rows("SELECT SITEID, REFER_TO_SITE_ID FROM SiteConfigSettings WHERE SITECONFIGID = ? AND SETTINGDETAIL = 'refer' AND REFER_TO_SITE_ID <> SITEID",
                setting)) {
            map.put(((Number) r[0]).longValue(), ((Number) r[1]).longValue());
        }
        return map;
    }

    /** The site's operational hours (HoursOfOperation: STARTTIME, ENDTIME as HH:mm:ss). */
    public DataObject getOperationalHoursDO(Long siteId) {
        return ofSite("HoursOfOperation", siteId);
    }

    /** The site's days (DaysOfOperation: DAYOFWEEK, ISWORKING). */
    public DataObject getOperationalDaysDO(Long siteId) {
        return ofSite("DaysOfOperation", siteId);
    }

    private static DataObject ofSite(String table, Long siteId) {
        try {
            return DataAccess.get(table, new Criteria(Column.getColumn(table, "SITEID"), siteId, 0));
        } catch (Exception e) {
            return DataAccess.constructDataObject();
        }
    }

    /** Settings a site administrator may change: none beyond what the roles grant. */
    public List getSiteAdminPermittedSettings() {
        return new ArrayList();
    }

    // ------------------------------------------------------------------ organisation

    /** The MSP's own organisation: the account that is not a customer (its row of SDOrganization). */
    public DataObject getOrganizationDO() throws Exception {
        return DataAccess.get("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), getAvailableOrganization(), 0));
    }

    /** The id of the MSP's own organisation (the first account). */
    public String getAvailableOrganization() {
        Long org = SDQueryUtil.longValue("SELECT MIN(ORG_ID) FROM AccountDefinition");
        return org != null ? org.toString() : null;
    }

    /** "true" when the organisation's logo of that kind is set. */
    public String showLogo(String setting, String logoType) {
        return String.valueOf(getGlobalConfigParamValueAsBooleanLiteral("Logo", setting));
    }

    // ------------------------------------------------------------------ messages, logs, queries

    public static void addFailureMessage(HttpServletRequest request, String message, boolean escape) {
        addMessage(request, "failureMessages", message);
    }

    public static void addWarningMessage(HttpServletRequest request, String message) {
        addMessage(request, "warningMessages", message);
    }

    private static void addMessage(HttpServletRequest request, String kind, String message) {
        List messages = (List) request.getAttribute(kind);
        if (messages == null) {
            messages = new ArrayList();
            request.setAttribute(kind, messages);
        }
        messages.add(message);
    }

    public void handleException(int errorCode, HttpServletRequest request, Hashtable details) {
        addFailureMessage(request, details != null && details.get("message") != null ? String.valueOf(details.get("message")) : "Error " + errorCode, true);
    }

    /** Each DataAccess write here commits on its own: nothing is left to roll back. */
    public static void rollback(String reason) {
        LOGGER.log(Level.INFO, "Rollback: {0}", reason);
    }

    public void populateSystemLog(String module, String category, String message, String details, int level, int type) {
        SDQueryUtil.execute("INSERT INTO SystemLog (MODULE, CATEGORY, MESSAGE, DETAILS, LOGLEVEL, LOGTYPE, USERID, LOGTIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                module, category, message, details, level, type, getUserId(), System.currentTimeMillis());
    }

    /** A row of the error log, to be added by the caller. */
    public Row getErrorRow(String message, String module, String details) {
        Row row = new Row("ErrorLog");
        row.set("MESSAGE", message);
        row.set("MODULE", module);
        row.set("DETAILS", details);
        row.set("LOGTIME", System.currentTimeMillis());
        return row;
    }

    public Column addMaxAggregateFunction(Column column) {
        return column.maximum();
    }

    public ArrayList getMapKeysAsList(Map map) {
        return new ArrayList(map.keySet());
    }
}
