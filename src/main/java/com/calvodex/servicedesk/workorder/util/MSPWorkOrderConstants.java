/*
 * Declares constants on top of those inherited from WorkOrderConstants: lowercase string keys and
 * six int codes numbered 20001 to 20006.
 */
package com.calvodex.servicedesk.workorder.util;

public interface MSPWorkOrderConstants extends WorkOrderConstants{
	
	public static final String ACCOUNT = "account";
	/**
	 * The int codes run consecutively from 20001 to 20006, so a new code added here should take an
	 * unused value such as 20007 to keep every code distinct.
	 */
	public static final int ACCOUNTSITE_VALIDATION_FAILED = 20001;
	public static final int ACCOUNTCATEGORY_VALIDATION_FAILED = 20002;
	public static final int ACCOUNTTEMPLATE_VALIDATION_FAILED = 20003;
	public static final int REQUESTERSITE_VALIDATION_FAILED = 20004;
	public static final int ACCOUNT_CHANGE_RESTRICTED = 20005;
	public static final int ACCOUNTSERVICECATEGORY_VALIDATION_FAILED = 20006;
	public static final String IS_BILLABLE_REQUEST = "is_billable";
	public static final String BILLING_STATUS = "billing_status";
	
	public static final String IS_REQUEST_CONTRACT_APPLICABLE = "is_request_contract_applicable";
	public static final String ACCOUNTCONTRACT = "accountcontract";
	public static final String SERVICEPLAN = "serviceplan";
	/**
	 * This holds the plain key "name", unlike the longer keys around it.
	 */
	public static final String ACCOUNTCONTRACT_NAME = "name";
	public static final String ACCOUNTCONTRACT_NO = "contract_number";
	public static final String CHANGE_ACCOUNT = "change_account";
	public static final String COUNTRY = "country";
	
	public static final String MSPWORKORDER_TRANSIENT_OBJECT = "mspworkorder_transient_object";
}
