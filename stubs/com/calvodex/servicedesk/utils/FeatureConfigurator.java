// Stand-in for the service-desk platform's FeatureConfigurator.
package com.calvodex.servicedesk.utils;

public class FeatureConfigurator {
    // TODO-H field AccountDefAction.java:999 bool
    public static boolean IS_ACCOUNT_ARCHIVE_ENABLED;

    // TODO-H field MSPReportDataUtil.java:64 bool
    public static boolean IS_SGT_BASED_REPORTS_ENABLED;

    // TODO-H field MSPRequestUDFAgent.java:29 bool
    public static boolean ENABLE_REQUEST_UDF_REFER_ENTITIES;

    // TODO-H field MSPChatUtil.java:392 bool
    public static boolean IS_INCLUDE_CRITERIA_ENABLED_IN_CHAT;

    // TODO-H field MSPChatUtil.java:395 bool
    public static boolean IS_USER_GROUPS_ENABLED_IN_CHAT;

    // TODO-H field MSPAdminSettingsUtil.java:112 bool
    public static boolean IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED;

    // TODO-H field MSPAdminSettingsUtil.java:114 bool
    public static boolean IS_ACCOUNT_CI_ADDITIONAL_ENABLED;

    // TODO-H field MSPAdminSettingsUtil.java:117 bool
    public static boolean IS_ACCOUNT_GROUP_ENABLED;

    // TODO-H field MSPAdminSettingsUtil.java:149 bool
    public static boolean IS_ZOOM_INTEGRATION_ENABLED;

    // TODO-H field MSPAdminSettingsUtil.java:152 bool
    public static boolean IS_ZOHO_ASSIST_VISIBLE_IN_UI;

    // TODO-H field MSPAdminSettingsUtil.java:299 bool
    public static boolean IS_JIRA_VISIBLE_IN_UI;

    // TODO-H field MSPAdminSettingsUtil.java:302 bool
    public static boolean IS_MICROSOFTTEAMS_VISIBLE_IN_UI;

    // TODO-H field MSPAdminSettingsUtil.java:305 bool
    public static boolean IS_KEYMANAGERPLUS_VISIBLE_IN_UI;

    // TODO-H field MSPAdminSettingsUtil.java:308 bool
    public static boolean IS_OUTLOOKOFFICE_VISIBLE_IN_UI;

    // TODO-H field MSPAdminSettingsUtil.java:312 bool
    public static boolean IS_MSCALENDAR_VISIBLE_IN_UI;

    // TODO-H field MSPAdminSettingsUtil.java:315 bool
    public static boolean IS_ADSSP_INTEGRATION_ENABLED;

    // TODO-H field MSPAdminSettingsUtil.java:318 bool
    public static boolean IS_OFFICE_365_ENABLED;

    // TODO-H field MSPAdminSettingsUtil.java:321 bool
    public static boolean IS_SOFTWARE_METERING_ENABLED;

    // TODO-H field MSPAdminSettingsUtil.java:326 bool
    public static boolean IS_GLOBAL_VARIABLE_ENABLED;

    // TODO-H field MSPAdminSettingsUtil.java:332 bool
    public static boolean IS_WHATSAPP_INTEG_ENABLED;

    // TODO-H field MSPWorklogValidator.java:533 bool
    public static boolean IS_WORKLOG_TYPE_MANDATORY_ENABLED;

    // TODO-H field MSPRoleEntityHandler.java:27 bool
    public static boolean IS_REPORT_CONFIG_ADMIN_ROLE_ENABLED;

    // TODO-H field AccountAPIUtil.java:583 bool
    public static boolean IS_SALESREP_ENABLED;
}
