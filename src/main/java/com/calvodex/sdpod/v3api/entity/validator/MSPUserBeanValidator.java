/*
 * Checks and fills in user and technician beans for the v3 API under the MSP edition, and falls
 * back to the parent validator's behavior when the MSP license check fails. validateAndPreProcess
 * resolves domain fields before handing off to the parent. Both add and update validation go
 * through commonValidation, which checks the account/department pair, the reporting_to account and
 * the role and site rules for each entity. Pre-processing appends implied roles for requesters and
 * expands technician site lists. For account-scoped technicians, the connected-site walk reads
 * three instance maps, so preProcessSiteChangesForAccountAdmins must fill them before
 * findAllConnectedSiteIds runs.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.MSPUserAPIUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPUserBeanValidator extends UserBeanValidator
{
	/**
	 * Taken once from MSPUserAPIUtil.getInstance() in the constructor; every key check, role
	 * lookup and id conversion below goes through it.
	 */
	private final MSPUserAPIUtil userUtil;
	
	public MSPUserBeanValidator(Entity entity) {
		super(entity);
		this.userUtil = MSPUserAPIUtil.getInstance();
	}
	
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
	{
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Domain fields are resolved before the parent runs, so the parent already sees the
		// all_domain, domain or ldap_id values derived here.
		preProcessAllDomainChanges(newBean);
		super.validateAndPreProcess(oldBean, newBean);
		// This runs after the parent, so for "user" updates by callers with
		// ModifyUnapprovedRequester, the ACTIVE status overwrites whatever status the input
		// carried.
		if (apiRequest.operation == EntityOperation.UPDATE && "user".equals(apiRequest.inputData.getEntity().getName())) {
			if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyUnapprovedRequester")){
				newBean.put("org_user_status", "ACTIVE");
			}else{
				// optString with a null default yields null when the stored bean has no status,
				// which matches neither blocked status and lets the update through.
				String oldUserStatus = oldBean.optString("org_user_status", null);
				if ("UNAPPROVED".equals(oldUserStatus) || "REGISTERED".equals(oldUserStatus)){
					throw new SDPAPIException("unapproved.contact.update.auth.error",4002);
				}
			}
		}
	}
	
	@Override
	public void handleBulkOperation(UserBean newBean, UserBean oldBean, APIRequest apiRequest) throws Exception
	{
		// Under the MSP license, the parent's bulk handling is skipped only for the "user" entity;
		// technicians and non-MSP builds still go through it.
		if(!ServiceDeskUtil.isMSPLicense()){
			super.handleBulkOperation(newBean, oldBean, apiRequest);
		}else{
			if(!(apiRequest.entity.getName().equals("user"))){
				super.handleBulkOperation(newBean, oldBean, apiRequest);
			}
		}
	}

	/**
	 * Shared by add, which passes a null oldBean, and update; the account/department pair is
	 * checked first, then reporting_to, then the entity-specific role and site rules.
	 */
	protected void commonValidation(EntityBeanObject newBean, EntityBeanObject oldBean) throws Exception
	{
		boolean isAssociatedRolesExist = userUtil.jsonKeyExistCheck(newBean, "associated_roles");
		
		accountDepartmentValidation(newBean);
		
		// The reporting manager must sit in the same account as the user being saved; for example,
		// manager account 5 against user account 7 fails with 4001 on reporting_to.
		if(userUtil.jsonKeyExistCheck(newBean, "reporting_to")){
			Long reportToUserId = newBean.getJSONObject("reporting_to").getLong("id"); 
			Long reportToUserAccountId = AccountUtil.getInstance().getRequesterAccount(reportToUserId);
			Long currentUserAccountId = this.userUtil.getAccountIdFromUserBean(newBean);
			if(!currentUserAccountId.equals(reportToUserAccountId)){
				throw new SDPAPIException(4001, "reporting_to");
			}
		}
		
		Long accountId = this.userUtil.getAccountIdFromUserBean(newBean);
		if("user".equals(this.entity.getName()))
		{
			Long userId = newBean.getId();
			// A portal technician saved through the user entity must stay in the MSP organization
			// account.
			if(MDHUsers.getInstance().isPortalTechnician(userId) && !accountId.equals(AccountUtil.getInstance().getMSPOrganization()))
				throw new SDPAPIException(4001, "account");
			if(isAssociatedRolesExist)
			{
				JSONArray inputRoles = newBean.getJSONArray("associated_roles");
				// Roles may be sent without a non-blank login_name only when the stored bean
				// already carried roles.
				boolean isAssociatedRolesExistInOldBean = this.userUtil.jsonKeyExistCheck(oldBean, "associated_roles");
				boolean isLoginEnabled = this.userUtil.jsonKeyExistCheck(newBean, "login_name") && !newBean.getString("login_name").trim().isEmpty();
				if(!isAssociatedRolesExistInOldBean && !isLoginEnabled)
				{
					throw new SDPAPIException(4012, "login_name");
				}
				Long accountManagerId = userUtil.getRoleId("SDAccountManager");
				Long pointOfContactId = userUtil.getRoleId("SDPointOfContact");
				// Point of contact and account manager cannot be held together.
				if(this.userUtil.isDataExistInInput(pointOfContactId, inputRoles) && this.userUtil.isDataExistInInput(accountManagerId, inputRoles))
				{
					throw new SDPAPIException(4001, "associated_roles");
				}
				if(this.userUtil.jsonKeyExistCheck(newBean, "requester_allowed_to_view") && this.userUtil.isRequesterPocOrAccountManager(inputRoles))
				{
					// For a point of contact or account manager, only MANAGERROLE_ACCOUNT_REQUEST
					// is accepted, which is the value preProcessRequesterAllowedToView writes.
					if(newBean.getInt("requester_allowed_to_view") != UserAdminUtil.MANAGERROLE_ACCOUNT_REQUEST.intValue()) {
						throw new SDPAPIException("sdp.msp.admin.requester.cannot.update.or.add.allowed.to.view.for.user", 4001, "requester_allowed_to_view");
					}
				}
			}
		}
		else if ("technician".equals(this.entity.getName()))
		{
			// Technicians must belong to the MSP organization account.
			if(!accountId.equals(AccountUtil.getInstance().getMSPOrganization()))
				throw new SDPAPIException(4001, "account");
			if(isAssociatedRolesExist)
			{
				// At most one admin role is allowed; for input roles [admin A, other B, admin C],
				// the count reaches 2 at C and the request fails.
				int adminRoleCount = 0;
				List<String> adminRoles= Arrays.asList(this.userUtil.getAdminRoles());
				JSONArray inputRoles = newBean.getJSONArray("associated_roles");
				for(int index = 0; index < inputRoles.length(); index++)
				{
					String roleName = userUtil.getRoleName(inputRoles.getJSONObject(index).getLong("id"));
					if(adminRoles.contains(roleName))
					{
						adminRoleCount++;
						if(adminRoleCount > 1)
							throw new SDPAPIException(4001, "associated_roles");
					}
				}
				// Roles meant for requesters are refused on technicians, except SDGuest, which is
				// skipped here.
				ArrayList<String> requesterRoles = this.userUtil.getAllowedRolesForRequester();
				for(int index = 0; index < inputRoles.length(); index++)
				{
					String roleName = this.userUtil.getRoleName(inputRoles.getJSONObject(index).getLong("id"));
					if(!roleName.equals("SDGuest"))
					{
						if(requesterRoles.contains(roleName))
						{
							throw new SDPAPIException(4001, "associated_roles");
						}
					}
				}
				// Roles are expanded to their implied roles, so a role that implies
				// ViewAssociatedAccountData or SDAdmin is treated as that role.
				ArrayList<String> arrayOfAssociatedRolesWithImpliedRoles = RoleUtils.getInstance().getImpliedRolesForList(inputRoles);
				HashSet<String> associatedRolesWithImpliedRoles = new HashSet<String>(arrayOfAssociatedRolesWithImpliedRoles);
				if(associatedRolesWithImpliedRoles.contains("ViewAssociatedAccountData") && !associatedRolesWithImpliedRoles.contains("SDAdmin"))
				{
					boolean associatedSitesOtherThanDefaultSiteAvailable = this.userUtil.isAssociatedSitesOtherThanDefaultSiteAvailable(newBean);
					// Without associated_accounts, the check passes only when associated_sites is
					// present and isAssociatedSitesOtherThanDefaultSiteAvailable returns false.
					if(!this.userUtil.jsonKeyExistCheck(newBean, "associated_accounts") && (!this.userUtil.jsonKeyExistCheck(newBean, "associated_sites") || associatedSitesOtherThanDefaultSiteAvailable))
					{
						throw new SDPAPIException(4012, "associated_accounts");
					}
				}
				else if(!associatedRolesWithImpliedRoles.contains("SDAdmin"))
				{
					if(!this.userUtil.jsonKeyExistCheck(newBean, "associated_sites"))
					{
						throw new SDPAPIException(4012, "associated_sites");
					}
				}
			}
			else
			{
				// With no roles in the input, sites are still required.
				if(!this.userUtil.jsonKeyExistCheck(newBean, "associated_sites"))
				{
					throw new SDPAPIException(4012, "associated_sites");
				}
			}
		}
	}
	
	/**
	 * Needs at least one of account and department; a user-given department must map to an
	 * account, and when both are user-given they must agree. For example, department 12 belonging
	 * to account 3, sent with account 4, fails with 4001 on account.
	 */
	public void accountDepartmentValidation(EntityBeanObject newBean) throws Exception {
		boolean isAccountUserGiven = newBean.isUserGivenField("account");
		boolean isDepartmentUserGiven = newBean.isUserGivenField("department");
		boolean isAccountExist = this.userUtil.jsonKeyExistCheck(newBean, "account");
		boolean isDepartmentExist = this.userUtil.jsonKeyExistCheck(newBean, "department");
		if(!isAccountExist && !isDepartmentExist){
			throw new SDPAPIException(4001, "department");
		}
		// Fields present but not flagged by isUserGivenField get only the presence check above and
		// skip the account cross-checks.
		if(isDepartmentExist && isDepartmentUserGiven){
			Long departmentId = new Long(newBean.getJSONObject("department").getLong("id"));
			if(userUtil.getAccountForDepartment(departmentId)==null){
				throw new SDPAPIException(4001, "department");
			}
		}
		if(isDepartmentExist && isDepartmentUserGiven && isAccountExist && isAccountUserGiven){
			Long accountId = new Long(newBean.getJSONObject("account").getLong("id"));
			Long departmentId = new Long(newBean.getJSONObject("department").getLong("id"));
			// This lookup repeats the one at the earlier check, which has already thrown if the
			// department had no account.
			if(!userUtil.getAccountForDepartment(departmentId).equals(accountId)){
				throw new SDPAPIException(4001, "account");
			}
		}
	}

	@Override
	protected void validateEntityForAdd(EntityBeanObject newBean, APIRequest apiRequest) throws Exception
	{
		// The parent's add checks run first; the MSP rules below run only under the MSP license.
		super.validateEntityForAdd(newBean, apiRequest);
		if(ServiceDeskUtil.isMSPLicense())
		{
			boolean isLoginEnabled = this.userUtil.jsonKeyExistCheck(newBean, "login_name") && !newBean.getString("login_name").trim().isEmpty();
			// A user that isUnApprovedUser reports as unapproved cannot be created with a login.
			if(this.userUtil.isUnApprovedUser(newBean) && isLoginEnabled){
				throw new SDPAPIException(4001, "login_name");
			}else{
				// Beans with dataFrom "MailAPI" that lack a department skip commonValidation;
				// other approved users run it with a null old bean.
				boolean isDataFromMailApi = this.userUtil.jsonKeyExistCheck(newBean, "dataFrom") && newBean.get("dataFrom").equals("MailAPI");
				if(!this.userUtil.isUnApprovedUser(newBean)){
					if(!isDataFromMailApi || this.userUtil.jsonKeyExistCheck(newBean, "department")){
						commonValidation(newBean,null);
					}
				}
			}
		}
	}
	@Override
	public void validatingAssociatedRolesForUser (EntityBeanObject newBean) throws Exception{
		// Under MSP, the parent's role check is skipped entirely; the MSP role rules live in
		// commonValidation.
		if(!ServiceDeskUtil.isMSPLicense()){
			super.validatingAssociatedRolesForUser(newBean);
		}
	}
	@Override
	protected void validateEntityForUpdate(EntityBeanObject newBean, EntityBeanObject oldBean, APIRequest apiRequest) throws Exception
	{
		super.validateEntityForUpdate(newBean, oldBean, apiRequest);
			// Unlike the add path, this runs on every update whatever the license.
			commonValidation(newBean, oldBean);
	}
	
	@Override
	  protected void associatedRolesValidation(UserBean newBean, UserBean oldBean, APIRequest apiRequest) throws Exception {
	    if (!ServiceDeskUtil.isMSPLicense()) {
	    	super.associatedRolesValidation(newBean, oldBean, apiRequest);
	    	}
	    else if (APIContext.getLoggedInUserId().equals(apiRequest.inputData.getEntityId())) {
			Boolean isValid = UserAPIUtil.getInstance().compareJSONArray(newBean.getAssociatedRoles(), oldBean.getAssociatedRoles());
	      	if (isValid) {
	        	throw new SDPAPIException("sdp.api.user.cannot.update.role.for.user", 4001, "associated_roles");
	      }
	  }
	}
	
	@Override
	protected void associatedSiteValidationBuildSpecific(EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
		if(!ServiceDeskUtil.isMSPLicense()){
			super.associatedSiteValidationBuildSpecific(newBean, apiRequest);
		}
		else{
			// MSP callers holding SDAccountAdmin skip the parent's site check.
			if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin")){
				super.associatedSiteValidationBuildSpecific(newBean, apiRequest);
			}
		}
	}
	
	/**
	 * Trims the list of roles that associateRolesToRequester will auto-add for an account manager.
	 * The four report roles are removed as a group only when none of them was sent, so sending
	 * only ViewReports keeps Create, Modify and DeleteReports in the list to be added. The four
	 * view roles below are each kept only if sent.
	 */
	private void checkAndRemoveUnwantedRolesForCurrentAccManager(ArrayList<String> allRoles, JSONArray inputRoles) throws Exception{
		if(!this.userUtil.isDataExistInInput(this.userUtil.getRoleId("ViewReports"), inputRoles) && 
				!this.userUtil.isDataExistInInput(this.userUtil.getRoleId("ModifyReports"), inputRoles) && 
				!this.userUtil.isDataExistInInput(this.userUtil.getRoleId("CreateReports"), inputRoles) && 
				!this.userUtil.isDataExistInInput(this.userUtil.getRoleId("DeleteReports"), inputRoles)){
			allRoles.remove("ViewReports");
			allRoles.remove("CreateReports");
			allRoles.remove("ModifyReports");
			allRoles.remove("DeleteReports");
		}
		
		if(!this.userUtil.isDataExistInInput(this.userUtil.getRoleId("ViewChanges"), inputRoles)){
			allRoles.remove("ViewChanges");
		}
		if(!this.userUtil.isDataExistInInput(this.userUtil.getRoleId("ViewProblems"), inputRoles)){
			allRoles.remove("ViewProblems");
		}
		if(!this.userUtil.isDataExistInInput(this.userUtil.getRoleId("ViewWorkLog"), inputRoles)){
			allRoles.remove("ViewWorkLog");
		}
		if(!this.userUtil.isDataExistInInput(this.userUtil.getRoleId("ViewInventoryWS"), inputRoles)){
			allRoles.remove("ViewInventoryWS");
		}
	}
	@Override
	protected void preProcess(EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
		super.preProcess(newBean, apiRequest);
		
		// For a "user" add with no account key, an explicit JSON null is stored, so the key exists
		// for the department/account pre-processing that follows.
		if(EntityOperation.ADD==apiRequest.operation && !newBean.has("account") && "user".equals(apiRequest.inputData.getEntity().getName())){
			newBean.put("account", JSONObject.NULL);
		}
		
		if(!ServiceDeskUtil.isSCPLicense()){
			this.userUtil.preProcessForDepartmentAndAccount(newBean, apiRequest);
		}
		
		if("user".equals(this.entity.getName())) {
			// Runs before preProcessRequesterAllowedToView, so that method sees the role list
			// after roles are appended.
			associateRolesToRequester(newBean);
			preProcessRequesterAllowedToView(newBean);
		}
		else if ("technician".equals(this.entity.getName()))
		{
			// A technician's associated_accounts are rebuilt from the accounts of its associated
			// sites, replacing any given value.
			preProcessAccountChanges((UserBean)newBean);
		}
	}
	
	protected void preProcessAllDomainChanges(EntityBeanObject newBean) throws Exception
	{
		// The AllDomainInfo table is cached under ALLDOMAININFO_DO and registered with the table
		// name; the query built below is executed only on a cache miss.
		DataObject allDomainInfoDo = (DataObject) CacheUtil.getFromCache("ALLDOMAININFO_DO");
		SelectQuery sql = new SelectQueryImpl(Table.getTable("AllDomainInfo"));
		sql.addSelectColumn(Column.getColumn("AllDomainInfo", "*"));
		if(allDomainInfoDo == null)
		{
			allDomainInfoDo = DataAccessUtil.getInstance().get(sql);
			ArrayList<String> tableNames = new ArrayList<String>();
			tableNames.add("AllDomainInfo");
			CacheUtil.addToCache("ALLDOMAININFO_DO", allDomainInfoDo, tableNames);
		}
		if(this.userUtil.dObjExistCheck(allDomainInfoDo, "AllDomainInfo"))
		{
			// With isFrom set to LDAP or AD, the source id is mapped to an all_domain reference;
			// without isFrom, the bean's all_domain or domain value is used to fill in the other
			// side.
			String isFrom = newBean.optString("isFrom");
			if(isFrom != null && !isFrom.equals(""))
			{
				if(isFrom.equals("LDAP") && newBean.optString("ldap_id") != null)
				{
					String ldapId = newBean.getString("ldap_id");
					DataObject tempDo = allDomainInfoDo.getDataObject("AllDomainInfo", new Criteria(Column.getColumn("AllDomainInfo", "LDAP_ID"), ldapId, 0));
					if(this.userUtil.dObjExistCheck(tempDo, "AllDomainInfo"))
					{
						Long allDomainId = (Long) tempDo.getFirstValue("AllDomainInfo", "ID");
						newBean.put("all_domain", EntityBeanUtil.getTempObject("all_domain", allDomainId));
					}
				}
				else if(isFrom.equals("AD") && newBean.optLong("domain_id") != 0)
				{
					Long adId = newBean.getLong("domain_id");
					DataObject tempDo = allDomainInfoDo.getDataObject("AllDomainInfo", new Criteria(Column.getColumn("AllDomainInfo", "AD_ID"), adId, 0));
					if(this.userUtil.dObjExistCheck(tempDo, "AllDomainInfo"))
					{
						Long allDomainId = (Long) tempDo.getFirstValue("AllDomainInfo", "ID");
						newBean.put("all_domain", EntityBeanUtil.getTempObject("all_domain", allDomainId));
					}
				}
			}
			else
			{
				if(this.userUtil.jsonKeyExistCheck(newBean, "all_domain"))
				{
					Long allDomainId = newBean.getJSONObject("all_domain").getLong("id");
					DataObject tempDo = allDomainInfoDo.getDataObject("AllDomainInfo", new Criteria(Column.getColumn("AllDomainInfo", "ID"), allDomainId, 0));
					if(this.userUtil.dObjExistCheck(tempDo, "AllDomainInfo"))
					{
						Long allDomainAdId = (Long) tempDo.getFirstValue("AllDomainInfo", "AD_ID");
						Long allDomainLdapId = (Long) tempDo.getFirstValue("AllDomainInfo", "LDAP_ID");
						// An LDAP id wins; domain is set only when the matching row has no LDAP
						// id.
						if(allDomainLdapId != null)
						{
							// Stored as a string, matching the getString read on the LDAP path.
							newBean.put("ldap_id", String.valueOf(allDomainLdapId));
						}
						else
						{
							newBean.put("domain", EntityBeanUtil.getTempObject("domain", allDomainAdId));
						}
					}
				}
				else if(newBean.has("all_domain") && newBean.isNull("all_domain"))
				{
					// Sending all_domain as an explicit null also clears domain.
					newBean.put("domain", (EntityBeanObject)null);
				}
				else if(this.userUtil.jsonKeyExistCheck(newBean, "domain")) {
					Long adId = newBean.getJSONObject("domain").getLong("id");
					DataObject tempDo = allDomainInfoDo.getDataObject("AllDomainInfo", new Criteria(Column.getColumn("AllDomainInfo", "AD_ID"), adId, 0));
					if(this.userUtil.dObjExistCheck(tempDo, "AllDomainInfo")) {
						Long allDomainId = (Long) tempDo.getFirstValue("AllDomainInfo", "ID");
						newBean.put("all_domain", EntityBeanUtil.getTempObject("all_domain", allDomainId));
					}
				}
			}
		}
	}
	
	protected void preProcessRequesterAllowedToView(EntityBeanObject newBean) throws Exception
	{
		if (this.userUtil.jsonKeyExistCheck(newBean, "associated_roles")) {
			JSONArray inputRoles = newBean.getJSONArray("associated_roles");
			if(this.userUtil.jsonKeyExistCheck(newBean, "requester_allowed_to_view") && this.userUtil.isRequesterPocOrAccountManager(inputRoles)) {
				// Overwrites the caller's value whenever the key check passes and the roles
				// include point of contact or account manager.
				newBean.put("requester_allowed_to_view", UserAdminUtil.MANAGERROLE_ACCOUNT_REQUEST);
			}
		}
	}
	
	protected void preProcessAccountChanges(UserBean newBean) throws Exception
	{
		// Site ids are sent to AccountUtil, and the keys of the returned map become the account
		// references.
		Long[] associatedSiteIds = this.userUtil.convertJSONArrayOfIdToSet(newBean.getAssociatedSites()).toArray(new Long[0]);
		Map<Long, Long> accountsForAssociatedSites = AccountUtil.getInstance().getAccountsForSites(associatedSiteIds);
		JSONArray newAssociatedAccounts = this.userUtil.convertHashSetOfIdsToJsonArraysOfIds(accountsForAssociatedSites.keySet(), "account");
		newBean.put("associated_accounts", newAssociatedAccounts);
	}

	@Override
	public void preProcessSiteChanges(UserBean newBean) throws Exception
	{
		if(!ServiceDeskUtil.isMSPLicense()) {
			super.preProcessSiteChanges(newBean);
		}
		else if(!ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequesterFeatures", "FOLLOW_SDP_ROLE_SITE_BEHAVIOR"))
		{
			// A null site list becomes empty, so the copy and the getters below have an array to
			// work on.
			if(newBean.isNull("associated_sites")) {
				newBean.put("associated_sites", new JSONArray());
			}
			// Serializing and reparsing makes an independent copy of the caller's sites before
			// expansion; it is saved as given_associated_sites at the end.
			JSONArray givenAssociatedSites = new JSONArray(newBean.getAssociatedSites().toString());
			JSONArray associatedRoles = newBean.getAssociatedRoles();
			ArrayList<String> arrayOfAssociatedRolesWithImpliedRoles = RoleUtils.getInstance().getImpliedRolesForList(associatedRoles);
			HashSet<String> associatedRolesWithImpliedRoles = arrayOfAssociatedRolesWithImpliedRoles == null ? null : new HashSet<String>(arrayOfAssociatedRolesWithImpliedRoles);
			JSONArray associatedSites = newBean.getAssociatedSites();
			Set<Long> sitesSet = null;
			if(associatedRolesWithImpliedRoles != null && associatedRolesWithImpliedRoles.contains("SDAdmin"))
			{
				// SDAdmin, direct or implied, gets every active site plus -1.
				sitesSet = new HashSet<Long>(ServiceDeskUtil.getInstance().getAllActiveSites().keySet());
				sitesSet.add(-1L);
			}
			else if(associatedRolesWithImpliedRoles != null && associatedRolesWithImpliedRoles.contains("ViewAssociatedAccountData"))
			{
				sitesSet = this.preProcessSiteChangesForAccountAdmins(newBean);
			}
			if(sitesSet != null)
			{
				HashSet<Long> setOfAssociatedSiteIds = this.userUtil.convertJSONArrayOfIdToSet(associatedSites);
				// Sites returned by getPureReferedSites(7) are dropped from the target set before
				// the missing sites are appended.
				Map<Long, Long> allReferredSitesMap = ServiceDeskUtil.getInstance().getPureReferedSites(7);
				sitesSet.removeAll(allReferredSitesMap.keySet());
				for(Long siteId : sitesSet)
				{
					// A null id from the connected-site walk is turned into -1; this is the
					// reverse of the mapping where -1 in the input adds a null key.
					siteId = siteId == null ? -1 : siteId;
					if(!setOfAssociatedSiteIds.contains(siteId))
					{
						EntityBeanObject temp = EntityBeanUtil.getTempObject("site", Long.valueOf(siteId.toString()));
						associatedSites.put(temp);
					}
				}
				newBean.setAssociatedSites(associatedSites);
			}
			// The parent's site processing runs only if associated_sites still passes the key
			// check after expansion.
			if(this.userUtil.jsonKeyExistCheck(newBean, "associated_sites")) {
				super.preProcessSiteChanges(newBean);
			}
			newBean.put("given_associated_sites", givenAssociatedSites);
		}
		else
		{
			// Non-MSP builds, or the FOLLOW_SDP_ROLE_SITE_BEHAVIOR flag, use the parent's site
			// handling unchanged.
			super.preProcessSiteChanges(newBean);
		}
	}
	
	/**
	 * Shared between preProcessSiteChangesForAccountAdmins, which fills them, and
	 * findAllConnectedSiteIds, which reads them; they are not cleared and keep the last call's
	 * data.
	 */
	private Map<Long, ArrayList<Long>> accountSiteMap = null;
	private Map<Long, Long> siteAccountMap = null;
	private Map<Long, Long> siteToReferSiteMap = null;
	
	/**
	 * Starts from the accounts of the given sites, adds any associated_accounts, takes every site
	 * of those accounts and walks outward from them; the set of visited sites is returned.
	 */
	protected Set<Long> preProcessSiteChangesForAccountAdmins(UserBean newBean) throws Exception
	{
		JSONArray sitesJsonArray = newBean.getJSONArray("associated_sites");
		Long[] sitesArray = this.userUtil.convertJSONArrayOfIdToSet(sitesJsonArray).toArray(new Long[0]);
		Set<Long> accountIdsOfSetForGivenSites = new HashSet<Long>(AccountUtil.getInstance().getAccountsForSites(sitesArray).keySet());
		
		if(newBean.has("associated_accounts") && !newBean.isNull("associated_accounts") && newBean.getJSONArray("associated_accounts").length() > 0)
		{
			JSONArray associatedAccounts = newBean.getJSONArray("associated_accounts");
			Set<Long> setOfAssociatedAccounts = this.userUtil.convertJSONArrayOfIdToSet(associatedAccounts);
			accountIdsOfSetForGivenSites.addAll(setOfAssociatedAccounts);
		}
		Long[] accountIdsForGivenSites = accountIdsOfSetForGivenSites.toArray(new Long[0]);
		Map<Long, String> sitesForGivenAccounts = AccountUtil.getInstance().getSitesForAccounts(accountIdsForGivenSites, null, false);
		if(this.userUtil.isDataExistInInput(-1L, sitesJsonArray))
		{
			// -1 in the input stands for a null site key here.
			sitesForGivenAccounts.put(null, null);
		}
		Long [] allAccountIds = AccountUtil.getInstance().getAllAccounts().keySet().toArray(new Long [0]);
		
		accountSiteMap = AccountUtil.getInstance().getAccountSiteMap(allAccountIds, null, 0);
		siteAccountMap = AccountUtil.getInstance().getSiteAccountMap();
		siteToReferSiteMap = ServiceDeskUtil.getInstance().getPureReferedSites(7);	// Map<siteId, parentSiteId>
		
		HashSet<Long> processedSiteIds = new HashSet<Long>();
		findAllConnectedSiteIds(sitesForGivenAccounts.keySet(), processedSiteIds);
		
		return processedSiteIds;
	}
	
	/**
	 * Depth-first walk over sites linked by refer config, by a parent refer site and by a shared
	 * account. Each site is marked before recursing, so cycles end. For example, if site 10's
	 * account has sites {10, 11} and 11 refers to parent 20, the result is {10, 11, 20}.
	 */
	private void findAllConnectedSiteIds(Set<Long> siteIds, HashSet<Long> processedSiteIds) throws Exception {
		if(siteIds == null || processedSiteIds == null || accountSiteMap == null || siteAccountMap == null || siteToReferSiteMap == null) {
			return;
		}
		
		for(Long currentSiteId : siteIds) {
			if(processedSiteIds.contains(currentSiteId)) {	// Skip already processed sites
				continue;
			}
			Long parentSiteOfCurrentSiteId = siteToReferSiteMap.get(currentSiteId);
			ArrayList<Long> childSitesOfCurrentSiteId = SiteUtil.getInstance().getSitesForConfig(7, "refer", currentSiteId);
			Long currentSiteAccountId = siteAccountMap.get(currentSiteId);
			// A site with no account contributes no account siblings.
			ArrayList<Long> allSitesInCurrentSiteAccount = accountSiteMap.getOrDefault(currentSiteAccountId, new ArrayList<Long>());
			
			if(siteToReferSiteMap.containsKey(currentSiteId)) {
				// The parent is added only when the site has an entry in the referred-site map.
				childSitesOfCurrentSiteId.add(parentSiteOfCurrentSiteId);	// Add parent site if present
			}
			
			childSitesOfCurrentSiteId.addAll(allSitesInCurrentSiteAccount);	// Add all sites associated with same account as current site
			HashSet<Long> mergedNonDuplicateListOfSiteIds = new HashSet<Long>(childSitesOfCurrentSiteId);	// Remove duplicate site ids
			
			processedSiteIds.add(currentSiteId);
			findAllConnectedSiteIds(mergedNonDuplicateListOfSiteIds, processedSiteIds);			
		}
	}
	
	/**
	 * Acts only when login_name is non-null. Missing or empty roles are replaced by SDGuest alone.
	 * A point of contact or account manager gets the other permitted requester roles appended,
	 * minus the opposite manager role, plus SDGuest. Other role sets are left as sent.
	 */
	protected void associateRolesToRequester(EntityBeanObject newBean) throws Exception
	{
		if(newBean.has("login_name") && !newBean.isNull("login_name"))
		{
			if(newBean.has("associated_roles") && !newBean.isNull("associated_roles") && newBean.getJSONArray("associated_roles").length() != 0)
			{
				JSONArray inputRoles = newBean.getJSONArray("associated_roles");
				if(this.userUtil.isRequesterPocOrAccountManager(inputRoles))
				{
					ArrayList<String> allRoleList = this.userUtil.getAllowedRolesForRequester();
					if(this.userUtil.isDataExistInInput(this.userUtil.getRoleId("SDPointOfContact"), inputRoles)) {
						allRoleList.remove("SDAccountManager");
					}
					else
					{
						allRoleList.remove("SDPointOfContact");
						this.checkAndRemoveUnwantedRolesForCurrentAccManager(allRoleList, inputRoles);
					}
					// Roles already sent are taken out of the list so they are not appended twice.
					for(int index = 0; index < inputRoles.length(); index++)
					{
						JSONObject jObj = inputRoles.getJSONObject(index);
						String roleName = this.userUtil.getRoleName(jObj.getLong("id"));
						if(allRoleList.contains(roleName))
						{
							allRoleList.remove(roleName);
						}
					}
					DataObject dObj = this.userUtil.getRoleDOFromCache();
					if(dObj != null && dObj.containsTable("AaaRole"))
					{
						// Role ids are looked up by name in the cached AaaRole rows; names with no
						// row are not added.
						Iterator itr = dObj.getRows("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), allRoleList.toArray(), 8));
						while(itr.hasNext())
						{
							Row row = (Row) itr.next();
							inputRoles.put(EntityBeanUtil.getTempObject("role", row.getLong("ROLE_ID")));
						}
					}
					
					// SDGuest is added last if the expansion did not already include it.
					if(!this.userUtil.isDataExistInInput(this.userUtil.getRoleId("SDGuest"), inputRoles))
					{
						inputRoles.put(EntityBeanUtil.getTempObject("role", UserAPIUtil.getInstance().getRoleId("SDGuest")));
					}
				}
			}
			else
			{
				JSONArray roles = new JSONArray();
				roles.put(EntityBeanUtil.getTempObject("role", UserAPIUtil.getInstance().getRoleId("SDGuest")));
				newBean.put("associated_roles", roles);
			}
		}
	}
}
