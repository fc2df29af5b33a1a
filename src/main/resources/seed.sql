-- Seed: the MSP's own organisation (account 1, with its account CI) and its default site (2), the CI types the code
-- asks for by name, and one administrator technician (login "administration", role SDAdmin) with an API key.
INSERT INTO SDOrganization (ORG_ID, NAME, DESCRIPTION) VALUES (1, 'MSP Organization', 'The service provider''s own organisation');
INSERT INTO SDOrganization (ORG_ID, NAME, DESCRIPTION) VALUES (2, 'Base Site', 'Default site of the service provider''s organisation');
INSERT INTO AccountDefinition (ORG_ID, ORG_NAME, DEFAULTSITEID, INACTIVE, CREATEDTIME, HEAD_LOGO, LOG_LOGO) VALUES (1, 'MSP Organization', 2, FALSE, 0, 'Default', 'Default');
INSERT INTO SiteDefinition (SITEID, ISDELETED) VALUES (2, FALSE);
INSERT INTO AccountSiteMapping (ACCOUNTID, SITEID) VALUES (1, 2);
INSERT INTO CIType (TYPEID, CITYPEID, TYPENAME, MAPTO, VIEWNAME) VALUES (1, 1, 'Account', 'Account', 'AccountView');
INSERT INTO CIType (TYPEID, CITYPEID, TYPENAME, MAPTO, VIEWNAME) VALUES (2, 2, 'Technician', 'Technician', 'TechnicianView');
INSERT INTO CIType (TYPEID, CITYPEID, TYPENAME, MAPTO, VIEWNAME) VALUES (3, 3, 'Requester', 'Requester', 'RequesterView');
-- The data types of additional fields (CMDBUtil.addCIAttribute, AccountUDFMigrationHandler; 2 numeric, 3 date/time as AccountAdditionalFieldListViewTransformer shows them)
INSERT INTO Datatype (DATATYPEID, DATATYPE) VALUES (1, 'String'), (2, 'Long'), (3, 'DateTime');
INSERT INTO CI (CIID, CITYPEID) VALUES (1, 1);
INSERT INTO PortalAccounts (ACCOUNTID, CIID, STATUS, HELPDESKID) VALUES (1, 1, 'ACTIVE', 1);
INSERT INTO AaaUser (USER_ID, FIRST_NAME, CREATEDTIME) VALUES (1, 'administrator', 0);
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME, CREATEDTIME) VALUES (1, 1, 'administration', '-', 0);
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID, CREATEDTIME) VALUES (1, 1, 0);
INSERT INTO AaaRole (ROLE_ID, NAME, DESCRIPTION) VALUES (1, 'SDAdmin', 'Administrator of the service desk');
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 1);
INSERT INTO SDUser (USERID, FIRSTNAME, STATUS) VALUES (1, 'administrator', 'ACTIVE');
INSERT INTO HelpDeskCrew (TECHNICIANID) VALUES (1);
INSERT INTO PortalTechnicians (USERID, HELPDESKID) VALUES (1, 1);
INSERT INTO TechnicianKeyDefinition (TECHNICIANKEY, LOGIN_ID, VALIDITY, STATUS, CREATEDTIME) VALUES ('8F4C2A10-5B3E-4D7A-9C61-2E0F7B9D3A55', 1, -1, 'active', 0);
-- The worklog setting that lets worklogs be marked billed and paid, and billing modes be kept (MSPBillingUtil, MSPWorklogBillingModeHandler)
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Worklog', 'MarkAsBilledAndPaid', 'true');
-- The installation's one help desk, which every user signs in to and the MSP organisation and the administrator belong to (MDHSettings.getUserDefaultHelpdesk)
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('MDH', 'DEFAULT_HELPDESK', '1');
-- The desk's own outgoing mail server (no account), pointed at this machine; mail is logged, not sent (MSPMailUtilities, MailHandler)
INSERT INTO OutgoingMailServer (SERVERID, SERVERNAME, ISENABLED) VALUES (1, '127.0.0.1', TRUE);
-- The system user (ServiceDeskUtil.getSystemUser(): the login named by the system.login setting, "system")
INSERT INTO AaaUser (USER_ID, FIRST_NAME, CREATEDTIME) VALUES (1000, 'System', 0);
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME, CREATEDTIME) VALUES (1000, 1000, 'system', '-', 0);
INSERT INTO SDUser (USERID, FIRSTNAME, STATUS) VALUES (1000, 'System', 'ACTIVE');
-- The default site's "Unassigned" department (MSPWorkOrderUtil.getDepartmentId, MSPDeskUtil.getUnassignedDepartmentForSite)
INSERT INTO DepartmentDefinition (DEPTID, SITEID, DEPTNAME) VALUES (1000, 2, 'Unassigned');
-- The account managers' role (MSPDeskUtil.getAccountManagersRoleId, MSPRequestWorkFlowRuleUtil.getAddressesForOrgRole)
INSERT INTO AaaRole (ROLE_ID, NAME, DESCRIPTION) VALUES (1001, 'SDAccountManager', 'Account manager of an account');
-- The role of an account's point of contact (MSPUserAdminUtil.addAsPointOfContact, MSPUserAPIUtil.getRoleId)
INSERT INTO AaaRole (ROLE_ID, NAME, DESCRIPTION) VALUES (1002, 'SDPointOfContact', 'Point of contact of an account');
-- The request statuses (HdServiceDeskUtil.getStatusID, getIsPending)
INSERT INTO StatusDefinition (STATUSID, STATUSNAME, ISPENDING) VALUES (1, 'Open', TRUE);
INSERT INTO StatusDefinition (STATUSID, STATUSNAME, ISPENDING) VALUES (2, 'On Hold', TRUE);
INSERT INTO StatusDefinition (STATUSID, STATUSNAME, ISPENDING) VALUES (3, 'Resolved', FALSE);
INSERT INTO StatusDefinition (STATUSID, STATUSNAME, ISPENDING) VALUES (4, 'Closed', FALSE);
-- The login URLs an account may not take: the first segments of the server's own paths (AccountUtil.MSP_RESERVED_KEY)
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('MSP', 'MSP_RESERVED_LOGINURLS', '["api", "sdpapi", "jsp"]');
-- The notification a technician gets when a request is assigned to him (MSPAPINotificationExecutor: its message key)
INSERT INTO NotificationAttributes (NOTIFY_TYPE, NOTIF_ATTR_ID, MESSAGE_KEY) VALUES ('REQUEST_ASSIGNED', 1, 'sdp.notification.request.assigned');
-- The requester's acknowledgement of a request made from a mail (IncomingMail.do: $AccountName through the notification form, ${account.name} through MSPNotificationFactory)
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NAME, SUBJECT, CONTENT) VALUES (1, 'RequesterInfo_E-Mail', 'Your request to $AccountName has been received', 'Your request has been logged with the ${account.name} service desk. We will get back to you soon.');
-- The contract association settings that associate_requests of AccountContractHandler reads
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('AssociateContract', 'ConvertAllWorklogs', 'off'), ('AssociateContract', 'MarkExistingWorklogsNonBillable', 'off'), ('AssociateContract', 'MarkRequestNonBillable', 'off');
-- The resource types the code names (AssetUtil.getResourceTypeId)
INSERT INTO ResourceType (RESOURCETYPEID, TYPE) VALUES (1, 'Asset');
INSERT INTO ResourceType (RESOURCETYPEID, TYPE) VALUES (2, 'Consumable');
INSERT INTO ResourceType (RESOURCETYPEID, TYPE) VALUES (3, 'Software');
-- The resource categories and the product types an asset's product is of (the dashboard's Assets_Managed widget counts the IT assets)
INSERT INTO ResourceCategory (RESOURCECATEGORYID, CATEGORY) VALUES (1, 'IT'), (2, 'Non-IT');
INSERT INTO ComponentType (COMPONENTTYPEID, COMPONENTTYPENAME, RESOURCETYPEID, RESOURCECATEGORYID, ISVISIBLE) VALUES (1, 'Workstation', 1, 1, TRUE), (2, 'Server', 1, 1, TRUE), (3, 'Printer', 1, 1, TRUE), (4, 'Software', 3, 1, TRUE), (5, 'Furniture', 1, 2, TRUE);
-- The default sign-in access rule that MSPTFAUtil.addOrUpdateAccessRule copies (GlobalConfig MFA ACCESS_RULE_ID, its settings in DETAILS)
INSERT INTO IDSFwEndpointAccessRule (ACCESS_RULE_ID, DISPLAY_NAME, DETAILS) VALUES (1, 'Default', '{"DISPLAY_NAME": "Default", "IS_ENABLED": true, "ACCESS_TYPE_FLAG": 2, "AUTHN_SETTINGS": {"IS_MFA_TRUST_ALLOWED": false, "MFA_NO_OF_FACTORS": 1, "ACTION_NOT_ENROLLED": 1}, "RESOURCES": [{"RESOURCE_NAME": "saveTwoFactorModeConfig"}, {"RESOURCE_NAME": "saveAdminConfigTFA"}, {"RESOURCE_NAME": "deleteEnrolledUsers"}]}');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('MFA', 'ACCESS_RULE_ID', '1');
-- The two-factor modes the sign-in offers (MSPTFAUtil.getTwoFactorAuthProviderID, the sign-in step's providers)
INSERT INTO ADSTFAProviderModes (MODE_NAME, PROVIDER_ID) VALUES ('TFA_GOOGLE_AUTHENTICATOR', 1), ('TFA_MAIL_AUTHENTICATOR', 2), ('TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR', 3);
-- The folders of the reports screen, named by their message keys (GET /api/v3/reports/folders, MSPReportDataUtil.hideReportFoldersBasedOnModules)
INSERT INTO CustomReport_Folder (FOLDER_NAME) VALUES ('sdp.report.folder.requests'), ('sdp.report.folder.problems'), ('sdp.report.folder.changes'), ('sdp.report.folder.assets'), ('sdp.report.folder.sgt');
-- The default job sheet a request is printed with when none is chosen (JobSheetUtil.getDefaultJobSheetId)
INSERT INTO JobSheet (JOBSHEETID, JOBSHEET_NAME, JOBSHEETDESCRIPTION, ISDEFAULT, ISENABLED) VALUES (1, 'Job Sheet', 'Job sheet of request $WorkOrder.WORKORDERID: $WorkOrder.TITLE', TRUE, TRUE);
-- Reference data: billing statuses, worklog billing modes, service-plan billing modes, bill cycles
MERGE INTO BillingStatus (BILLINGSTATUSID, BILLINGSTATUSNAME) KEY (BILLINGSTATUSID) VALUES (1, 'Not Billed'), (2, 'Billed');
MERGE INTO WorklogBillingMode (BILLINGMODEID, BILLINGMODENAME, ISDEFAULT) KEY (BILLINGMODEID) VALUES (1, 'Job Sheet', FALSE), (2, 'Contract', TRUE);
MERGE INTO SPBillingMode (BILLINGMODEID, BILLINGMODENAME) KEY (BILLINGMODEID) VALUES (1, 'Allow usage beyond allowance'), (2, 'Block usage after allowance');
MERGE INTO BillCycle (BILLCYCLEID, BILLCYCLENAME) KEY (BILLCYCLEID) VALUES (1, 'Weekly'), (2, 'Monthly'), (3, 'Quarterly'), (4, 'Half Yearly'), (5, 'Yearly');
-- The MSP organisation's notifications (its acknowledgement of a new request), which AccountUtil.createNotificationsForAccount
-- gives each new account; after the notification templates, which it names.
INSERT INTO NotifyRulesAccountMapping (NOTIFICATIONID, ACCOUNTID, ISENABLED) SELECT NOTIFICATIONCONTENTID, 1, TRUE FROM NotificationContent WHERE NAME = 'RequesterInfo_E-Mail';
-- A reply mail from a technician who may not see the request is added to it when the request is of his accounts (MSPRequestMailUtil.getWODOFromParentID)
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('EMAIL_PROCESSING', 'SecureRequestDetailsForTech', 'accountBased');
-- The desk's default request attributes (the v1 admin API lists them, conf/api/AdminModules.properties; an account's or
-- requester's business impact is given by its name, MSPAPIAdminExecutor)
INSERT INTO PriorityDefinition (PRIORITYID, PRIORITYNAME) VALUES (1, 'Low'), (2, 'Medium'), (3, 'High'), (4, 'Urgent');
INSERT INTO ImpactDefinition (IMPACTID, NAME) VALUES (1, 'Low'), (2, 'Medium'), (3, 'High');
INSERT INTO UrgencyDefinition (URGENCYID, NAME) VALUES (1, 'Low'), (2, 'Normal'), (3, 'High'), (4, 'Urgent');
INSERT INTO LevelDefinition (LEVELID, LEVELNAME) VALUES (1, 'Tier 1'), (2, 'Tier 2'), (3, 'Tier 3');
INSERT INTO ModeDefinition (MODEID, MODENAME) VALUES (1, 'E-Mail'), (2, 'Phone Call'), (3, 'Web Form');
INSERT INTO RequestTypeDefinition (REQUESTTYPEID, NAME) VALUES (1, 'Incident'), (2, 'Service Request');
-- The contract list's own filters (GET /api/v3/accountcontracts/filters, AccountContractHandler.getFilterIds: names are message keys)
INSERT INTO CustomFilterDetails (FILTERID, FILTERNAME, INTERNALNAME) VALUES (1, 'sdp.folder.contract.activecontracts', 'active_contracts'), (2, 'sdp.folder.contract.expiredcontracts', 'expired_contracts'), (3, 'msp.contract.status.upcomingcontracts', 'upcoming_contracts');
