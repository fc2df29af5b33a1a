// Stand-in for the service-desk platform's FeatureConfigurator: switches of product features, each a product setting
// (mspdesk.properties, "feature.<name in lower case>"); the MSP account features are on, integrations with outside
// services off.
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

public class FeatureConfigurator {
    public static boolean IS_ACCOUNT_ARCHIVE_ENABLED = GlobalConfigUtil.isProductSettingEnabled("feature.is_account_archive_enabled", true);
    public static boolean IS_SGT_BASED_REPORTS_ENABLED = GlobalConfigUtil.isProductSettingEnabled("feature.is_sgt_based_reports_enabled", false);
    public static boolean ENABLE_REQUEST_UDF_REFER_ENTITIES = GlobalConfigUtil.isProductSettingEnabled("feature.enable_request_udf_refer_entities", false);
    public static boolean IS_INCLUDE_CRITERIA_ENABLED_IN_CHAT = GlobalConfigUtil.isProductSettingEnabled("feature.is_include_criteria_enabled_in_chat", false);
    public static boolean IS_USER_GROUPS_ENABLED_IN_CHAT = GlobalConfigUtil.isProductSettingEnabled("feature.is_user_groups_enabled_in_chat", false);
    public static boolean IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED = GlobalConfigUtil.isProductSettingEnabled("feature.is_account_portal_additional_enabled", true);
    public static boolean IS_ACCOUNT_CI_ADDITIONAL_ENABLED = GlobalConfigUtil.isProductSettingEnabled("feature.is_account_ci_additional_enabled", true);
    public static boolean IS_ACCOUNT_GROUP_ENABLED = GlobalConfigUtil.isProductSettingEnabled("feature.is_account_group_enabled", true);
    public static boolean IS_ZOOM_INTEGRATION_ENABLED = GlobalConfigUtil.isProductSettingEnabled("feature.is_zoom_integration_enabled", false);
    public static boolean IS_ZOHO_ASSIST_VISIBLE_IN_UI = GlobalConfigUtil.isProductSettingEnabled("feature.remote_assist_visible_in_ui", false);
    public static boolean IS_JIRA_VISIBLE_IN_UI = GlobalConfigUtil.isProductSettingEnabled("feature.is_jira_visible_in_ui", false);
    public static boolean IS_MICROSOFTTEAMS_VISIBLE_IN_UI = GlobalConfigUtil.isProductSettingEnabled("feature.is_microsoftteams_visible_in_ui", false);
    public static boolean IS_KEYMANAGERPLUS_VISIBLE_IN_UI = GlobalConfigUtil.isProductSettingEnabled("feature.is_keymanagerplus_visible_in_ui", false);
    public static boolean IS_OUTLOOKOFFICE_VISIBLE_IN_UI = GlobalConfigUtil.isProductSettingEnabled("feature.is_outlookoffice_visible_in_ui", false);
    public static boolean IS_MSCALENDAR_VISIBLE_IN_UI = GlobalConfigUtil.isProductSettingEnabled("feature.is_mscalendar_visible_in_ui", false);
    public static boolean IS_ADSSP_INTEGRATION_ENABLED = GlobalConfigUtil.isProductSettingEnabled("feature.is_adssp_integration_enabled", false);
    public static boolean IS_OFFICE_365_ENABLED = GlobalConfigUtil.isProductSettingEnabled("feature.is_office_365_enabled", false);
    public static boolean IS_SOFTWARE_METERING_ENABLED = GlobalConfigUtil.isProductSettingEnabled("feature.is_software_metering_enabled", false);
    public static boolean IS_GLOBAL_VARIABLE_ENABLED = GlobalConfigUtil.isProductSettingEnabled("feature.is_global_variable_enabled", true);
    public static boolean IS_WHATSAPP_INTEG_ENABLED = GlobalConfigUtil.isProductSettingEnabled("feature.is_whatsapp_integ_enabled", false);
    public static boolean IS_WORKLOG_TYPE_MANDATORY_ENABLED = GlobalConfigUtil.isProductSettingEnabled("feature.is_worklog_type_mandatory_enabled", false);
    public static boolean IS_REPORT_CONFIG_ADMIN_ROLE_ENABLED = GlobalConfigUtil.isProductSettingEnabled("feature.is_report_config_admin_role_enabled", false);
    public static boolean IS_SALESREP_ENABLED = GlobalConfigUtil.isProductSettingEnabled("feature.is_salesrep_enabled", false);
}
