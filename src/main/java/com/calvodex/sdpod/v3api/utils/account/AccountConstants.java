/*
 * Collects the string keys used for the account API: entity names, JSON field names, operation
 * names, role names and keys for account diffs and association status. Several keys share a value,
 * for example ID and FIELD_INDUSTRY_ID are both "id", ADVISORY and FIELD_ADVISORY are both
 * "advisory", and STATUS and FIELD_STATUS are both "status". The field keys mix snake case with
 * run-together words such as "doornumber" and "lastupdatedtime". Changing a value here changes the
 * key for every user of that constant.
 */
package com.calvodex.sdpod.v3api.utils.account;

/**
 * Fields declared in an interface are implicitly public, static and final, so each entry is a
 * compile-time constant, and implementing classes can use these constants without the interface
 * name.
 */
public interface AccountConstants {


  //common
  public String ACCOUNT = "account";
  public String ADVISORY = "advisory";
  public String ENTITY_ADVISORY = "account_advisory";
  public String ENTITY_ACCOUNT_PLURAL = "accounts";
  public String ENTITY_SUBACCOUNT = "subaccount";
  public String ENTITY_INDUSTRY = "industry";
  public String ID="id";
  public String NAME="name";
  public String STATUS="status";

  //fields
  public String FIELD_CITY="city";
  public String FIELD_COUNTRY="country";
  public String FIELD_DOOR="doornumber";
  public String FIELD_EMAIL="emailid";
  public String FIELD_FAX="fax";
  public String FIELD_PHONE="landline";
  public String FIELD_POSTAL_CODE="postalcode";
  public String FIELD_STATE="state";
  public String FIELD_STREET="street";
  public String FIELD_WEB_URL="weburl";
  public String FIELD_ACCOUNT_MANAGER="account_manager";
  public String FIELD_HAS_ATTACHMENTS="has_attachments";
  public String FIELD_ATTACHMENTS="attachments";
  /**
   * Holds the same strings as ID and NAME above, so either constant gives the same key.
   */
  public String FIELD_INDUSTRY_ID = "id";
  public String FIELD_INDUSTRY_NAME = "name";
  public String FIELD_ADVISORY_MESSAGE = "advisory_message";
  public String FIELD_ADVISORY_ENABLED = "advisory_enabled";
  public String FIELD_ADVISORY_SHOW_TO_REQUESTER = "show_to_requester";
  public String FIELD_ACCOUNT_UDF  = "accountudf_fields";
  public String FIELD_CONF_FIELDS  = "conf_fields";
  public String COPY_TO_PORTAL  = "copy_to_portal";
  public String FIELD_INACTIVE  = "inactive";
  public String FIELD_ACCOUNT_CI_FIELDS  = "ci_accountci_fields";
  public String FIELD_HEAD_LOGO    = "head_logo";
  public String FIELD_LOGIN_LOGO="log_logo";
  public String FIELD_CREATED_TIME="created_time";
  public String FIELD_LAST_UPDATED_TIME="lastupdatedtime";
  public String FIELD_CIID="ciid";
  public String FIELD_SITE="site";
  public String FIELD_LOGIN_URL="loginurl";
  public String FIELD_LOGIN_WEB_URL="loginweburl";
  public String FIELD_SENDER_NAME="sendername";
  public String FIELD_SUPPORT_MAIL_ADDRESS="supportmailaddress";
  public String FIELD_DEFAULT_SITE="default_site";
  public String FIELD_POINT_OF_CONTACT="pointofcontact";
  public String FIELD_DC_MSP="dcmsp";
  public String  FIELD_ADVISORY="advisory";
  public String  FIELD_DOMAIN_NAME="domain_name";
  public  String  FIELD_LANDMARK="landmark";

  //ops
  public String OPERATION_GET_CONFFIELDS="get_conffields";
  public String OPERATION_INFO="info";

  /**
   * Role names are in CamelCase, unlike the lowercase field keys, so a value must keep its exact
   * case when it is changed.
   */
  public String ROLE_VIEW_ACCOUNTS ="ViewAccounts";
  public String ROLE_CREATE_ACCOUNTS ="CreateAccounts";
  public String ROLE_MODIFY_ACCOUNTS="ModifyAccounts";
  public String ROLE_DELETE_ACCOUNTS="DeleteAccounts";
  public String ROLE_VIEW_ACCOUNT_INFO="ViewAccountInfo";

  /**
   * Key for an account difference, whose two lists are stored under the added and removed keys
   * that follow.
   */
  public String FIELD_ACCOUNT_DIFF = "account_diff";
  public String FIELD_ACCOUNT_DIFF_ADDED_ACCOUNTS = "added_accounts";
  public String FIELD_ACCOUNT_DIFF_REMOVED_ACCOUNTS = "removed_accounts";
  public String FIELD_IS_ACCOUNT_ASSOCIATED = "is_account_associated";
  public String FIELD_STATUS = "status";
  public String FIELD_IS_ACTIVE = "is_active";


}
