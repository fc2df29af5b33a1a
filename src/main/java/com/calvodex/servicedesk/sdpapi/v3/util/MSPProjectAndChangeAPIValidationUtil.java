/*
 * Checks and resolves the account and site references in request beans for the change, project,
 * release and problem entity codes. validateAndGetEntityAccountID picks the account first: on
 * create without one it derives it from site, department or requester through getAccountFromSite;
 * otherwise it resolves the given account and limits what may change. validateAccountAndSite then
 * checks or fills the site for that account. Several methods write resolved ids and temp site or
 * account objects back into the bean, so later steps read normalized values. The other methods
 * check categories, CIs, assets and users against the resolved account, plus one rule for default
 * templates.
 */
package com.calvodex.servicedesk.sdpapi.v3.util;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPProjectAndChangeAPIValidationUtil {

	/**
	 * Lazily created shared instance handed out by getInstance; the class keeps no other state.
	 */
	private static MSPProjectAndChangeAPIValidationUtil mspProjChgUtil = null;
	
	/**
	 * Entity codes passed as the int entity argument; they choose the error key for account
	 * changes and the site-derivation path in getAccountFromSite.
	 */
	public static final int CHANGE_V3_API = 1;
	public static final int PROJECT_V3_API = 2;
	public static final int RELEASE_V3_API = 3;
	public static final int PROBLEM_V3_API = 4;
	
	public static final String IS_ALL_ACCOUNTS = "all_accounts";
	/**
	 * Key of the array that validateForDefaultTemplate requires to be empty for a default
	 * template.
	 */
	public static final String ASSOCIATED_ACCOUNTS = "associated_accounts";
	
	public static MSPProjectAndChangeAPIValidationUtil getInstance() {
		if(mspProjChgUtil == null) {
			mspProjChgUtil = new MSPProjectAndChangeAPIValidationUtil ();
		}
		return mspProjChgUtil;
	}
	
	/**
	 * Gives true both when the field is absent (opt yields null) and when it is an explicit JSON
	 * null, so callers treat the two alike.
	 */
	public boolean isValueNotUserGivenOrNull (String fieldName, EntityBeanObject bean) {
		Object fieldValue = bean.opt(fieldName);
		return (fieldValue == null || JSONObject.NULL.equals(fieldValue));
	}
	
	/**
	 * Four cases: create with no or null account derives it from the site; a given account is
	 * resolved and, on create, must be one of the user's accounts; on update any different account
	 * is rejected; an update without account keeps the old one. Example: update with old id 5 and
	 * new {"id":5} returns 5, while {"id":6} throws.
	 */
	public Long validateAndGetEntityAccountID (int entity, EntityBeanObject oldBean, EntityBeanObject newBean, boolean isUpdateCall) throws Exception {
		Long accountID = null;
		Long oldAccountID = null;
		if (isUpdateCall == true) {
			// On update the old bean must carry an account with an id, or this line fails.
			oldAccountID = oldBean.optJSONObject("account").getLong("id");
		}
		JSONObject accountJSON =  newBean.optJSONObject("account");
		boolean isAccountUserGiven = accountJSON != null;
		boolean isAccountNotNull = isAccountUserGiven && !JSONObject.NULL.equals(accountJSON);
		
		// Create with no usable account: getAccountFromSite also puts site and account into
		// newBean.
		if(isUpdateCall == false && (isAccountUserGiven == false || isAccountNotNull == false)) {
			accountID = getAccountFromSite(entity,newBean);
		}
		else if(isAccountUserGiven == true) {
			if (isAccountNotNull == true) {
				accountID = validateAndGetAccountID(accountJSON);
			}
			// Reached on create only with a non-null account, so accountID is already resolved
			// here.
			if (isUpdateCall == false && AccountUtil.getInstance().getUserAccounts().contains(accountID) == false) {
				throw new SDPAPIException("common.calendar.invalidinputvalue", 4001, "account");
			}
			
			// An explicit null account on update leaves accountID null, so the comparison fails
			// and this throws as well.
			if(isUpdateCall == true  && (oldAccountID.equals(accountID) == false)) {
				String accountUpdateNotAllowed;
				if(PROJECT_V3_API == entity) {
					accountUpdateNotAllowed = "sdp.api.v3.validation.project.account.update.invalid";
				}else if(CHANGE_V3_API == entity ) {
					accountUpdateNotAllowed = "sdp.api.v3.validation.change.account.update.invalid";
				}
				else if(RELEASE_V3_API == entity) {
					accountUpdateNotAllowed = "sdp.api.v3.validation.release.account.update.invalid";
				}
				else if(PROBLEM_V3_API == entity) {
					accountUpdateNotAllowed = "sdp.api.v3.validation.problem.account.update.invalid";
				}
				else {
					accountUpdateNotAllowed = "common.calendar.invalidinputvalue";
				}
				throw new SDPAPIException(accountUpdateNotAllowed, 4001, "account");
			}
		}
		else if (isUpdateCall == true) {
			// Update without an account field keeps the stored account.
			accountID = oldAccountID;
		}
		return accountID;
	}
	
	/**
	 * An id wins over a name; the id must map to an account name, and a name that resolves to
	 * nothing, or JSON with neither key, ends in the null check below.
	 */
	public Long validateAndGetAccountID (JSONObject accountJSON) throws Exception {
		Long accountID = null;
		if(accountJSON.has("id")) {
			accountID = accountJSON.getLong("id");
			if(AccountUtil.getInstance().getAccountName(accountID) == null) {
				throw new SDPAPIException("common.calendar.invalidinputvalue", 4001, "account");
			}
		}
		else if(accountJSON.has("name")) {  
			accountID = AccountUtil.getInstance().getMSPAccountId(accountJSON.getString("name"));
		}
		if (accountID == null) {
			throw new SDPAPIException("common.calendar.invalidinputvalue", 4001, "account");
		}
		return accountID;
	}
	
	/**
	 * A site id must belong to the account; a site name is looked up within that account and its
	 * id written back. A missing or null site throws on update and gets the account's default site
	 * on create.
	 */
	public Long validateAccountAndSite (EntityBeanObject newBean, Long accountID, boolean isUpdateCall) throws Exception{
		Long siteID = null;
		JSONObject siteJSON =  newBean.optJSONObject("site");
		if(siteJSON != null && !JSONObject.NULL.equals(siteJSON)) {
			if(siteJSON.has("id")) {
				siteID =  siteJSON.getLong("id");
				boolean isSiteValid = MSPProjectUtil.getInstance().validateAccountAndSite(siteID,accountID);
				if (isSiteValid == false) {
					throw new SDPAPIException("sdp.api.v3.validation.account.site.invalid", 4001, "site");
				}
			}
			else if(siteJSON.has("name")) {
				siteID = AccountUtil.getInstance().getSiteId(accountID, siteJSON.getString("name"));
				// The id is written back before the null check; a failed name lookup throws right
				// after.
				siteJSON.put("id", siteID);
				newBean.put("site", siteJSON);
			}
			if(siteID == null) {
				throw new SDPAPIException("common.calendar.invalidinputvalue", 4001, "site");
			}
		}
		else {
			if(isUpdateCall == true) {
				throw new SDPAPIException("Setting Site to null is restricted", 4001, "site");
			}
			siteID = setDefaultSiteForEntity(newBean, accountID);
		}
		return siteID;
	}

	/**
	 * Replaces whatever site the bean holds with a temp object for the account's default site.
	 */
	public Long setDefaultSiteForEntity(EntityBeanObject newBean, Long accountID)
			throws Exception {
		Long defaultSiteID = AccountUtil.getInstance().getDefaultSiteForAccount(accountID);
		newBean.put("site", EntityBeanUtil.getTempObject("site", defaultSiteID));
		return defaultSiteID;
	}
	
	/**
	 * Gives null when the requester field is absent, null or has neither id nor name. Otherwise
	 * the requester's site must be one the user may use, and it overwrites the bean's site.
	 */
	public Long getSiteFromRequester (EntityBeanObject newBean, String requesterFieldName) throws Exception{
		JSONObject requesterJSON = newBean.optJSONObject(requesterFieldName);  
		if(requesterJSON == null || JSONObject.NULL.equals(requesterJSON)) {
			return null;
		}
		Long requesterID = null;
		if(requesterJSON.has("id")) {
			requesterID = requesterJSON.getLong("id");
		
		}
		else if(requesterJSON.has("name")) {
			requesterID = ServiceDeskUtil.getInstance().getUserIdForName(requesterJSON.getString("name"));
			if (requesterID != null) {
				// Write the resolved id back so later steps see an id rather than a name.
				requesterJSON.put("id", requesterID);
				newBean.put(requesterFieldName, requesterJSON);
			}
		}
		else {
			return null;
		}
		Long siteID = ServiceDeskUtil.getInstance().getRequesterSite(requesterID);
		if (siteID != null) {
			boolean isUserAllowedForSite = MSPProjectUtil.getInstance().isUserAllowedForSite(siteID);
			if(isUserAllowedForSite == false) {
				throw new SDPAPIException("common.calendar.invalidinputvalue", 4001, requesterFieldName);
			}
			newBean.put("site", EntityBeanUtil.getTempObject("site", siteID));
		}
		return siteID;
	}

	/**
	 * Same pattern as getSiteFromRequester, but for the department field and the department's
	 * site.
	 */
	public Long getSiteFromDepartment (EntityBeanObject newBean) throws Exception{
		JSONObject deptJSON = newBean.optJSONObject("department");  
		if(deptJSON == null || JSONObject.NULL.equals(deptJSON)) {
			return null;
		}
		Long deptID = null;
		if(deptJSON.has("id")) {
			deptID = deptJSON.getLong("id");
		}
		else if(deptJSON.has("name")) {
			deptID = MSPDeskUtil.getInstance().getDeptIDfromDeptName(deptJSON.getString("name"));
			if(deptID != null) {
				deptJSON.put("id", deptID);
				newBean.put("department", deptJSON);
			}
		}
		else {
			return null;
		}
		 Long siteID = DBUtilities.getInstance().getSiteOfDepartment(deptID);
		 if(siteID != null) {
			 boolean isUserAllowedForSite = MSPProjectUtil.getInstance().isUserAllowedForSite(siteID);
				if(isUserAllowedForSite == false) {
					throw new SDPAPIException("common.calendar.invalidinputvalue", 4001, "department");
				}
			newBean.put("site", EntityBeanUtil.getTempObject("site", siteID));
		 }
		 return siteID;
	}
	
	/**
	 * A given site wins, by id or by a name looked up across all sites; without one, projects try
	 * the department first, then any code except release falls back to a requester field. Example:
	 * CHANGE_V3_API with no site reads "change_requester". Both site and account are then stored
	 * in the bean as temp objects.
	 */
	public Long getAccountFromSite(int entity,EntityBeanObject newBean) throws Exception{
		Long accountID = null;
		Long siteID = null;
		JSONObject siteJSON =  newBean.optJSONObject("site");
		if(siteJSON != null && !JSONObject.NULL.equals(siteJSON)) 
		{
			if(siteJSON.has("id")) {
				siteID = siteJSON.getLong("id");
			}
			else if(siteJSON.has("name")) {
				siteID = ServiceDeskUtil.getInstance().getSiteId(siteJSON.getString("name"));
				siteJSON.put("id", siteID);
				newBean.put("site", siteJSON);
			}	
			if (siteID != null) {
				boolean isUserAllowedForSite = MSPProjectUtil.getInstance().isUserAllowedForSite(siteID);
				if(isUserAllowedForSite == false) {
					throw new SDPAPIException("common.calendar.invalidinputvalue", 4001, "site");
				}
			}
		}
		else {
			boolean isProjectV3API = (entity == PROJECT_V3_API);
			if (isProjectV3API == true) {
				siteID = getSiteFromDepartment(newBean);
			}
			if(siteID == null && entity != RELEASE_V3_API) {
				// Project uses "requester", change uses "change_requester", and every other code
				// reaching here (problem) uses "reported_by".
				String requesterFieldName = isProjectV3API ? "requester" : (entity == CHANGE_V3_API) ? "change_requester" : "reported_by";
				siteID = getSiteFromRequester(newBean,requesterFieldName);
			}
		}
		if(siteID == null) {
			throw new SDPAPIException("sdp.api.security.exception.value.notpresent", 4001, "site");
		}
		newBean.put("site", EntityBeanUtil.getTempObject("site", siteID));
		// A site without an owning account is reported as an invalid site.
		accountID =  AccountUtil.getInstance().getAccountForSite(siteID);
		if(accountID == null) {
			throw new SDPAPIException("common.calendar.invalidinputvalue", 4001, "site");
		}
		newBean.put("account", EntityBeanUtil.getTempObject("account", accountID));
		return accountID;
	}
	
	/**
	 * A null category skips the check; otherwise the category must be associated with the account.
	 */
	public void validateCategoryAndAccount (EntityBeanObject categoryJSON,Long accountID) throws Exception {
		if(categoryJSON != null && AccountUtil.getInstance().checkCategoryAccountAssociation(accountID, categoryJSON.getId()) == false) {
			throw new SDPAPIException("common.calendar.invalidinputvalue", 4001, "category");
		}
	}
	
	public void validateCIsVsAccount (JSONArray ciArr,Long accountID) throws Exception {
		if(ciArr == null) {
			return;
		}
		int ciArrLen = ciArr.length();
		for(int i = 0; i< ciArrLen; i++) {
			// optLong gives 0 when an entry has no id, so such entries are looked up as id 0.
			Long assetCIID = ciArr.getJSONObject(i).optLong("id");
			// Each CI must belong to exactly this account; the error is reported against the
			// "assets" field.
			if(!accountID.equals(MSPCMDBUtil.getInstance().getCIAccountId(assetCIID))){
				throw new SDPAPIException("common.calendar.invalidinputvalue", 4001, "assets");
			}
		}
	}
	
	public void validateAssetsVsAccount (JSONArray assetArr,Long accountID) throws Exception {
		if(assetArr == null) {
			return;
		}
		int assetArrLen = assetArr.length();
		for(int i = 0; i< assetArrLen; i++) {
			Long assetCIID = assetArr.getJSONObject(i).optLong("id");
			// Each asset's owning account must equal accountID; the first mismatch throws.
			if(!accountID.equals(MSPDeskUtil.getInstance().getAssetAccountID(assetCIID))){
				throw new SDPAPIException("common.calendar.invalidinputvalue", 4001, "assets");
			}
		}
	}
	
	/**
	 * A null user is accepted. Without an id, the user is resolved from the field's allowed values
	 * for the current request's entity and the id is set back on the bean; the two flags are
	 * passed through to the requester-versus-account check.
	 */
	public void validateAccountAndUser(Long accountID, EntityBeanObject userJSON,String fieldName,Entity entity, boolean includeAccountTechs, boolean allowMSPUsers) throws Exception {
		if(userJSON == null || JSONObject.NULL.equals(userJSON)) {
			return;
		}
		Long userID = userJSON.getId();
		if(userID == null) { 
			userID = APIFrameworkUtil.checkAllowedValueAndGetId(entity, EntityFields.getFieldByName(entity, fieldName), APIContext.getAPIRequest().entityId, userJSON, null);
			userJSON.setId(userID);
		}
		if(MSPProjectUtil.getInstance().validateRequesterAndAccount(userID, accountID,includeAccountTechs,allowMSPUsers) == false) {
			throw new SDPAPIException(4001, fieldName);
		}
	}
	
	public void validateForDefaultTemplate(Map<String, FieldDiff> diff, EntityBeanObject currentBean)
			throws SDPAPIException {
		// Checked only when is_default is part of the update diff; a default template must have an
		// empty associated_accounts list, so true with two associated accounts throws.
		if (diff != null && diff.containsKey("is_default")) {
			boolean isDefault = currentBean.getBoolean("is_default");
			if (isDefault && currentBean.getJSONArray(ASSOCIATED_ACCOUNTS).length() > 0) {
				throw new SDPAPIException("release.template.default.all.accounts.only", 4001, "is_default");
			}
		}

	}
}
