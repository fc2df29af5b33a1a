/*
 * Adds multi-account constants to the shared API constants: element and field names for account,
 * site and status data, plus enums for user types, HTTP-style operations, conversation types and
 * admin modules.
 */
package com.calvodex.mspdesk.mspapi.util;

import com.calvodex.servicedesk.sdpapi.util.SDPAPIConstants;

public class MSPSDPAPIConstants extends SDPAPIConstants
{

	public static final String DETAILS_ELEMENT = "details";
	public static final String CATEGORYID = "categoryid";
	public static final String SUBCATEGORYID = "subcategoryid";
	public static final String ITEMID = "itemid";
	public static final String NAME = "name";
	public static final String ISDELETED = "isdeleted";
	
	//Admin - account,site module constants
 	public static final String ASSOCIATED_ACCOUNTS = "associated_accounts";
	public static final String ACCOUNT_GROUPS = "account_groups";
	public static final String ALL_ACCOUNTS = "all_accounts";	
	public static final String SELECT_ALLACCOUNTS = "select_allaccounts";
	public static final String CUSTOMER_ID = "customer_id";
	public static final String CUSTOMER_NAME = "customer_name";
	public static final String ACCOUNT = "account";
	public static final String DEFAULT_ROID = "default_roid";
	public static final String SERVICE_TYPE = "service_type";
	
	//Admin - Account Module status constants
	public static final String ACCOUNT_STATUSES = "account_statuses";
	/**
	 * The two status values used for accounts listed under ACCOUNT_STATUSES.
	 */
	public static final String ACCOUNT_ACTIVE = "active";
	public static final String ACCOUNT_ARCHIVED = "archived";
	
	public static enum UserType
	{
		requester,
		technician
	}
	
	/**
	 * getOperation matches names against these constants, and LIST marks a GET that targets a
	 * collection rather than one id.
	 */
	public static enum Operation
	 {
	  LIST,
	  GET,
	  PUT,
	  POST,
	  DELETE;
	}	
	public static enum ConversationType
	{
		request,
		conversation,
		notification,
	}
	
	/**
	 * The constants are written in lowercase, so name() and toString() give lowercase module
	 * names.
	 */
	public static enum AdminModules
	{
			account,
			site,
			techgroup,
			technician,
			requester,
			requesttype,
			mode,
			level,
			priority,
			impact,
			urgency,
			category,
			subcategory,
			item,
			status,
			group,
			replytemplate,
			resolutiontemplate,
			tasktemplate,
			categorymodel,
			cti,
			worklogtype,
			maps, 
			registerproduct;
	}
}
