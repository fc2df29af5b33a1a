/*
 * Gathers named string keys for account, site, topic, service-plan, template and role data, plus
 * one Long constant, so code can refer to each entry by a shared field instead of a literal. The
 * class has no methods or state, and extending SDCacheUtil lets callers reach that class's static
 * members through MSPCacheUtil as well. Every String field here is a compile-time constant, so the
 * Java compiler copies its value into each calling class, and a changed value takes effect there
 * only once those callers are recompiled.
 */
package com.adventnet.mspdesk.cache.util;

import com.adventnet.servicedesk.util.SDCacheUtil;

public class MSPCacheUtil extends SDCacheUtil {
	
	// Account based related data
	public static final String MSP_TECHS_FOR_SITE = "MSP_TECHS_FOR_SITE";
	
	/**
	 * Differs from ALL_ACCOUNTS_SYSTEM on the next line only by the _LOWER_CASE suffix, so the two
	 * keys never collide.
	 */
	public static final String ALL_ACCOUNTS_SYSTEM_LOWER_CASE = "ALL_ACCOUNTS_SYSTEM_LOWER_CASE";
	public static final String ALL_ACCOUNTS_SYSTEM = "ALL_ACCOUNTS_SYSTEM";
	public static final String  ALL_ACTIVE_ACCOUNTS_SYSTEM = "ALL_ACTIVE_ACCOUNTS_SYSTEM";
    public static final String ALL_PORTAL_ACCOUNTS = "ALL_PORTAL_ACCOUNTS";
	public static final String ALL_SITEID_ACCOUNTSITE = "ALL_SITEID_ACCOUNTSITE";
	public static final String TECH_REFER_SITES = "TECH_REFER_SITES";
	/**
	 * ACCOUNT_SITE_MAP and SITE_ACCOUNT_MAP are separate keys with mirrored names; the same
	 * pairing recurs for deleted sites, for deleted sites included, and for login URLs further
	 * down.
	 */
	public static final String ACCOUNT_SITE_MAP = "ACCOUNT_SITE_MAP";
	public static final String SITE_ACCOUNT_MAP = "SITE_ACCOUNT_MAP";
	public static final String ACCOUNT_DELETEDSITE_MAP = "ACCOUNT_DELETEDSITE_MAP";
    public static final String DELETEDSITE_ACCOUNT_MAP = "DELETEDSITE_ACCOUNT_MAP";
    public static final String ACCOUNT_INCLUDE_DELETEDSITE_MAP = "ACCOUNT_INCLUDE_DELETEDSITE_MAP";
    public static final String INCLUDE_DELETEDSITE_ACCOUNT_MAP = "INCLUDE_DELETEDSITE_ACCOUNT_MAP";
	public static final String SHOW_RECENT_ITEMS = "SHOW_RECENT_ITEMS";
	public static final String USERGROUPID_USERGROUPNAME = "USERGROUPID_USERGROUPNAME";//NO I18N
	public static final String UG_ACCOUNTNAME = "UG_ACCOUNTNAME";//NO I18N
	public static final String EC_ENABLED_ACCOUNTS = "EC_ENABLED_ACCOUNTS";//NO I18N
	
	
	/**
	 * The value differs from the field name (SUPPORT_EMAIL against SUPPORTEMAIL, and
	 * ACCOUNT_FOR_SUPPORT_EMAIL on the next line against ACCOUNTID_FOR_SUPPORTEMAIL), so a search
	 * for the literal string will not turn up the field name.
	 */
	public static final String SUPPORTEMAIL = "SUPPORT_EMAIL";
	public static final String ACCOUNTID_FOR_SUPPORTEMAIL="ACCOUNT_FOR_SUPPORT_EMAIL";
	public static final String ACCOUNT_LOGIN_URL = "ACCOUNT_LOGIN_URL";

	public static final String ACCOUNT_ATTACHMENTS = "ACCOUNT_ATTACHMENTS";
	public static final String ACCOUNTDETAILS_FOR_REQUEST = "ACCOUNTDETAILS_FOR_REQUEST";
	public static final String SERVICES_LIST_FOR_ACCOUNT = "SERVICES_LIST_FOR_ACCOUNT";
	public static final String SERVICE_PLANID = "SERVICE_PLANID";
	public static final String RECENT_SERVICE_PLANID = "RECENT_SERVICE_PLANID";
	public static final String SERVICE_PLAN = "SERVICE_PLAN";
	public static final String BILL_HISTORY = "BILL_HISTORY";
	public static final String BILL_MODULE_ID = "BILL_MODULE_ID";
	/**
	 * TECH_ACCOUNTS and TECH_ACCOUNTS_WITH_INACTIVE hold different values, so an entry stored
	 * under one is not found under the other.
	 */
	public static final String TECH_ACCOUNTS ="TECH_ACCOUNTS";
	public static final String TECH_ACCOUNTS_WITH_INACTIVE ="TECH_ACCOUNTS_WITH_INACTIVE";
	public static final String ACCOUNTTAB_CONFIGURED_FIELDS = "ACCOUNTTAB_CONFIGURED_FIELDS";
	public static final String ACCOUNTTAB_CONFIGURED_FIELDS_API = "ACCOUNTTAB_CONFIGURED_FIELDS_API";
	public static final String PROJECTROLES_REQ_ALL = "PROJECTROLES_REQ_ALL";
	public static final String PROJECTROLES_REQ_ACTIVE = "PROJECTROLES_REQ_ACTIVE";
	public static final String CUSTOM_THM_ACCOUNTS = "CUSTOM_THM_ACCOUNTS";
	public static final String NON_REFERENCE_ACCOUNTS = "NON_REFERENCE_ACCOUNTS";
	public static final String VIPICON_DO = "VIPICON_DO";
	public static final String SITE_GRP_MODEL_TS = "SITE_GRP_MODEL_TS";
	public static final String ACCOUNT_LOGINURL_MAP = "ACCOUNT_LOGINURL_MAP";
	public static final String LOGINURL_ACCOUNT_MAP = "LOGINURL_ACCOUNT_MAP";
	public static final String ACCOUNT_LOGINWEBURL_MAP = "ACCOUNT_LOGINWEBURL_MAP";//NO I18N
	public static final String LOGINWEBURL_ACCOUNT_MAP = "LOGINWEBURL_ACCOUNT_MAP";//NO I18N


	// Topics
	public static final String TOPICS_HIERARCHY = "TOPICS_HIERARCHY";
	public static final String TOPICS_CHAIN = "TOPICS_CHAIN";
	public static final String ALL_ROOT_TOPICS = "ALL_ROOT_TOPICS";
	public static final String ALL_LEAF_TOPICS = "ALL_LEAF_TOPICS";
	/**
	 * Another field whose value, ACCOUNT_ADVISORY_MAP, does not match its name.
	 */
	public static final String ACCOUNTADVISORY = "ACCOUNT_ADVISORY_MAP";

	/**
	 * The only non-String field in the class: a boxed Long holding zero, written with the L suffix
	 * so autoboxing yields a Long rather than an Integer.
	 */
	public static final Long ACROSSNETWORKS = 0L;

	public static final String  DEFAULT_WORKFLOW_TEMPLATES = "DEFAULT_WORKFLOW_TEMPLATES";
	public static final String  ALL_ACCOUNTS_TEMPLATES = "ALL_ACCOUNTS_TEMPLATES";

	/**
	 * These two role keys and the dollar-wrapped role names below are different strings, so the
	 * key fields and the name fields are not interchangeable.
	 */
	public static final String ACCOUNT_MANAGERS_ROLE = "ACCOUNT_MANAGERS_ROLE"; //NO I18N
	public static final String POINT_OF_CONTACT_ROLE = "POINT_OF_CONTACT_ROLE";

	/**
	 * The dollar signs are part of each value, so any comparison against these names must include
	 * them.
	 */
	public static final String ACCOUNT_MANAGERS_ROLE_NAME = "$ACCOUNT_MANAGERS$";//NO I18N
	public static final String POINT_OF_CONTACT_ROLE_NAME = "$POINT_OF_CONTACT$";
	public static final String SERVICEPLAN_TOPUPPLAN_MAPPING = "SERVICEPLAN_TOPUPPLAN_MAPPING";
	public static final String TOP_UP_PLAN_DO = "TOP_UP_PLAN_DO";
	public static final String TOP_UP_PLAN_DETAILS="TOP_UP_PLAN_DETAILS";
	public static final String RECHARGEABLE_SERVICE_PLANS="RECHARGEABLE_SERVICE_PLANS";
	public static final String ASSOCIATE_TO_ALL_ACCOUNTS="ASSOCIATE_TO_ALL_ACCOUNTS";
	public static final String INACTIVE_ACCOUNT_LIST ="INACTIVE_ACCOUNT_LIST";
	
	// Accounts Details Cache
	public static final String LAST_ACCOUNT_WORK_ORDER_DO ="LAST_ACCOUNT_WORK_ORDER_DO";
	/**
	 * ACCOUNT_DEFINITION_DO and ACTIVE_ACCOUNT_DEFINITION_DO are distinct values, as are the plain
	 * and _TECH attachment keys below.
	 */
	public static final String ACCOUNT_DEFINITION_DO ="ACCOUNT_DEFINITION_DO";
	public static final String ACTIVE_ACCOUNT_DEFINITION_DO ="ACTIVE_ACCOUNT_DEFINITION_DO";
	public static final String SHAREDROLE_ID = "SHAREDROLE_ID"; //NO i18n
	public static final String ACCOUNT_ATTACHMENTS_TECH = "ACCOUNT_ATTACHMENTS_TECH";
	public static final String ACCOUNT_POC_MAP = "ACCOUNT_POC_MAP";
	public static final String ACCOUNT_CONTRACT_ATTACHMENTS = "ACCOUNT_CONTRACT_ATTACHMENTS";
	public static final String ACCOUNT_CONTRACT_ATTACHMENTS_TECH = "ACCOUNT_CONTRACT_ATTACHMENTS_TECH";
	public static final String GOOGLE_ANALYTICS_DO = "GOOGLE_ANALYTICS_DO";
	public static final String ACCOUNT_GLOBAL_ATTACHMENTS = "ACCOUNT_GLOBAL_ATTACHMENTS";
	public static final String REQUESTER_ASSOCIATION_EXCLUDED_DOMAINS = "REQUESTER_ASSOCIATION_EXCLUDED_DOMAINS";
	public static final String IS24HOURS = "IS24HOURS";
	public static final String IS7DAYSWEEK = "IS7DAYSWEEK";
	public static final String COUNTRY_LIST = "COUNTRY_LIST";
	public static final String RELEASE_TEMP_ASSOC_ACCS_LIST = "RELEASE_TEMP_ASSOC_ACCS_LIST";
	public static final String ALL_AD_OU_DO ="ALL_AD_OU_DO";
	public static final String RULEACCOUNTMAPPING = "RULEACCOUNTMAPPING";
	public static final String OUTGOING_MAIL_CONFIGURED_ACCOUNTS = "OUTGOING_MAIL_CONFIGURED_ACCOUNTS";
	public static final String ALL_ACCOUNTS_DO = "ALL_ACCOUNTS_DO";	
	public static final String ACCOUNT_BASED_THEMES = "ACCOUNT_BASED_THEMES";
	public static final String ACCOUNT_ASSOCIATED_TO_NOTIFICATION = "ACCOUNT_ASSOCIATED_TO_NOTIFICATION";
	/**
	 * Like every String field in this class, each of these three values is unique within the
	 * class, so no two fields here name the same entry.
	 */
	public static final String ALL_ACCOUNT_GROUP = "ALL_ACCOUNT_GROUP";
	public static final String ALL_ACCOUNT_AG = "ALL_ACCOUNT_AG";
	public static final String GLOBAL_AGS = "GLOBAL_AGS";
	
	
	
}
