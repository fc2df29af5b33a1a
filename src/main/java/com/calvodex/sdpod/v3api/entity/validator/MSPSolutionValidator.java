/*
 * Validates solution create and update requests for the multi-account desk so that a solution is
 * always tied to at least one account, through explicit accounts, account groups or the global
 * flag. validate runs first as a yes/no gate on the account fields, and validateAndPreProcess then
 * works out the solution's account ids for the request. validateInputData resolves those ids from
 * the new bean, the field diff or the stored record, then passes them to the owner and user-group
 * checks. Those checks either reject entries that no resolved account covers or quietly drop them,
 * and they write the cleaned arrays back into the new bean.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPAccountGroupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.MSPSolutionUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.MSPUserAPIUtil;
import com.calvodex.servicedesk.utils.MSPUserGroupUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPSolutionValidator extends SolutionValidator {

	public MSPSolutionValidator(Entity entity) {
		super(entity);
	}

	/**
	 * Returns false rather than throwing, so the caller decides how to report the rejection; the
	 * parent's checks run first and short-circuit.
	 */
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean , APIRequest apiRequest) throws Exception {
		if (!super.validate(diff, currentBean, apiRequest)) {
			return false;
		}
		// On ADD a solution needs at least one account, at least one account group, or is_global
		// set to true; e.g. empty associated_accounts, no associated_account_groups key and
		// is_global false returns false.
		if (apiRequest.operation == EntityOperation.ADD && (!currentBean.has("associated_accounts") || currentBean.getJSONArray("associated_accounts").isEmpty())
				&& (!currentBean.has("associated_account_groups") || currentBean.getJSONArray("associated_account_groups").isEmpty())
				&& (!currentBean.has("is_global") || (currentBean.has("is_global") && !currentBean.getBoolean("is_global")))) {
			return false;
		}
		// On UPDATE only fields present in the diff are checked, each on its own: clearing
		// associated_accounts to an empty array on a non-global solution fails even if account
		// groups are still set.
		if (apiRequest.operation == EntityOperation.UPDATE) {
			if (diff.containsKey("associated_accounts")) {
				JSONArray accounts = (JSONArray) diff.get("associated_accounts").getNewValue();
				if (accounts.isEmpty() && (!currentBean.has("is_global") || (currentBean.has("is_global") && !currentBean.getBoolean("is_global")))) {
					return false;
				}
			}
			if (diff.containsKey("associated_account_groups")) {
				JSONArray accountGroups = (JSONArray) diff.get("associated_account_groups").getNewValue();
				if (accountGroups.isEmpty() && (!currentBean.has("is_global") || (currentBean.has("is_global") && !currentBean.getBoolean("is_global")))) {
					return false;
				}
			}
		}
		return true;
	}	
	
	/**
	 * Super groups are stripped from the incoming JSON before the parent's preprocessing, so every
	 * later step sees the bean without them.
	 */
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		MSPSolutionUtil.getInstance().removeSuperGroupsFromJson(newBean);
		super.validateAndPreProcess(oldBean, newBean);
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Updates that carry a convenience operation name skip the account, owner and user-group
		// reconciliation entirely.
		if (apiRequest.operation == EntityOperation.ADD) {
			validateInputData(true, newBean, null);
		} else if(apiRequest.operation == EntityOperation.UPDATE && apiRequest.convenienceOperationName == null) { 
			validateInputData(false, newBean, oldBean);
		}
	}

	/**
	 * Resolves the solution's account ids for this request, then checks owners and user groups
	 * against them. It throws 4012 when no account can be resolved.
	 */
	private void validateInputData(boolean isAdd, EntityBeanObject newBean, EntityBeanObject oldBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// The two do* flags choose which checks run; the two throwError flags, when false, make
		// those checks drop mismatched entries instead of failing.
		boolean doUgAccValidation = false, ugThrowError = true, ownerThrowError = true, doTechAccValidation = false;
		JSONArray userGroups = new JSONArray(), owners = new JSONArray(), associatedAccounts = new JSONArray();
		Long[] associatedAccIds = null;
		boolean isGlobalSolution = false;
		// A global solution drops any explicit accounts and account groups and is checked against
		// the full account list from AccountUtil instead.
		if (newBean.has("is_global") && newBean.getBoolean("is_global")) {
			newBean.put("associated_accounts", new JSONArray());
			newBean.put("associated_account_groups", new JSONArray());
			isGlobalSolution = true;
		}
		// Under an MSP license has_user_group is always forced to true, whatever the request sent.
		if (ServiceDeskUtil.isMSPLicense()) {
			newBean.put("has_user_group", true);
		}
		if (isAdd) {
			if (newBean.has("user_group_mapping") && !newBean.isNull("user_group_mapping")) {
				userGroups = newBean.getJSONArray("user_group_mapping");
			}
			if (newBean.has("owner")) {
				owners = newBean.getJSONArray("owner");
			}

			if (isGlobalSolution) {
				associatedAccounts = com.adventnet.mspdesk.util.AccountUtil.getInstance().getAccountsAsJSON(true, ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId));
			} else if (newBean.has("associated_accounts") && !newBean.isNull("associated_accounts") && !newBean.getJSONArray("associated_accounts").isEmpty()) {
				associatedAccounts = newBean.getJSONArray("associated_accounts");
			} else if (newBean.has("associated_account_groups") && !newBean.isNull("associated_account_groups") && !newBean.getJSONArray("associated_account_groups").isEmpty()) {
				// Account groups are expanded into their account ids. If that yields none and the
				// groups include one that stands for all accounts, the full account list is used
				// instead.
				Long[] agGroups = convertJSONArraytoArray(newBean.getJSONArray("associated_account_groups"));
				associatedAccIds = MSPAccountGroupUtil.getInstance().getAccountIdsOfAccountGroups(agGroups);
				if (associatedAccIds.length == 0 && MSPAccountGroupUtil.getInstance().isContainsAllAccAgs(agGroups)) {
					associatedAccounts = com.adventnet.mspdesk.util.AccountUtil.getInstance().getAccountsAsJSON(true, ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId)); 
				} 
			}
			doUgAccValidation = true;
			doTechAccValidation = true;
		} else {
			// On update, only user groups or owners that appear in the diff are re-validated,
			// unless the account scope itself changed.
			Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
			if (diff.containsKey("user_group_mapping")) {
				userGroups = (JSONArray) diff.get("user_group_mapping").getNewValue();
				doUgAccValidation = true;
			}
			if (diff.containsKey("owner")) {
				owners = (JSONArray) diff.get("owner").getNewValue();
				doTechAccValidation = true;
			}
			// A change to is_global, accounts or account groups can invalidate owners and user
			// groups that did not change, so both checks run against the new scope.
			if (diff.containsKey("is_global") || diff.containsKey("associated_accounts") || diff.containsKey("associated_account_groups")) {
				if (isGlobalSolution) {
					associatedAccounts = com.adventnet.mspdesk.util.AccountUtil.getInstance().getAccountsAsJSON(true, ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId));
				} else if (diff.containsKey("associated_accounts")) {
					associatedAccounts = (JSONArray) diff.get("associated_accounts").getNewValue();
				} else if (diff.containsKey("associated_account_groups")) {
					associatedAccIds = MSPAccountGroupUtil.getInstance().getAccountIdsOfAccountGroups(convertJSONArraytoArray((JSONArray) diff.get("associated_account_groups").getNewValue()));
				}
				doUgAccValidation = true;
				doTechAccValidation = true;
				// Unchanged owners and user groups are read from the stored record and filtered
				// without errors, so narrowing the accounts prunes them rather than failing the
				// update.
				if (!diff.containsKey("owner")) {
					ownerThrowError = false;
					owners = apiRequest.authInfo.oldBean.getJSONArray("owner");
				}
				if (!diff.containsKey("user_group_mapping")) {
					ugThrowError = false;
					userGroups = apiRequest.authInfo.oldBean.getJSONArray("user_group_mapping");
				}
			}else {
				// With the scope unchanged, the accounts come from the stored record so that
				// changed owners or groups can still be checked against them.
				if (isGlobalSolution) {
					associatedAccounts =  com.adventnet.mspdesk.util.AccountUtil.getInstance().getAccountsAsJSON(true, ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId));
				} else if (apiRequest.authInfo.oldBean.has("associated_accounts") && !apiRequest.authInfo.oldBean.isNull("associated_accounts") && !apiRequest.authInfo.oldBean.getJSONArray("associated_accounts").isEmpty()) {
					associatedAccounts = apiRequest.authInfo.oldBean.getJSONArray("associated_accounts");
				} else if(apiRequest.authInfo.oldBean.has("associated_account_groups") && !apiRequest.authInfo.oldBean.isNull("associated_account_groups") && !apiRequest.authInfo.oldBean.getJSONArray("associated_account_groups").isEmpty()) {
					associatedAccIds = MSPAccountGroupUtil.getInstance().getAccountIdsOfAccountGroups(convertJSONArraytoArray(apiRequest.authInfo.oldBean.getJSONArray("associated_account_groups")));
				}
			}
		}
		// Fails only when both sources are empty: no account JSON and no ids resolved from account
		// groups.
		if (associatedAccounts.isEmpty()) {
			if (associatedAccIds == null || (associatedAccIds.length == 0)) {
				throw new SDPAPIException("apicodes.4012",  4001 ,"associated_accounts");				
			}
		} else {
			// When account JSON exists, its ids replace any ids derived from account groups.
			associatedAccIds = convertJSONArraytoArray(associatedAccounts);
		}
		if (doUgAccValidation) {
			validateUsergroupsAndAccounts(userGroups, associatedAccIds, newBean, ugThrowError);
		}
		// An empty owner list skips the owner check, so the owner field is left untouched.
		if (doTechAccValidation && !owners.isEmpty()) {
			validateOwnersAndAccounts(owners, associatedAccIds, ownerThrowError, newBean);
		}
	}	
	
	/**
	 * Keeps only owners whose technician account mapping shares at least one account with the
	 * solution. For example, a technician mapped to accounts 5 and 7 passes for accounts {7}, but
	 * for accounts {9} the call throws or drops them, depending on throwError.
	 */
	private void validateOwnersAndAccounts(JSONArray owners, Long[] associatedAccounts, Boolean throwError, EntityBeanObject newBean) throws Exception {
		ArrayList<Long> associatedAccountsList = new ArrayList<Long>();
		if (associatedAccounts.length > 0 ) {
			associatedAccountsList.addAll(Arrays.asList(associatedAccounts));
		}
		JSONArray newOwners = new JSONArray();
		if (!owners.isEmpty()) {
			for (int i = 0; i < owners.length(); i++) {
				Long techId = owners.getJSONObject(i).getLong("id");
				Vector techAssociatedAccs = MSPUserAPIUtil.getInstance().getTechnicianAccountMappingCache(techId);
				// retainAll reduces the technician's accounts to their intersection with the
				// solution's accounts.
				techAssociatedAccs.retainAll(associatedAccountsList);
				if (techAssociatedAccs.isEmpty()) {
					if (throwError) {
						throw new SDPAPIException("sdp.api.v3.validation.technician.account.invalid", 4001, "owner");
					} 
					continue;
				}
				newOwners.put(owners.getJSONObject(i));
			}
		}
		// Always overwrites owner with the surviving entries, so in non-throwing mode a fully
		// mismatched list becomes empty.
		newBean.put("owner", newOwners);
	}

	/**
	 * Checks selected user groups against the UserGroupsAccMapping rows of each account, adding an
	 * account's super group when none of its groups was selected. Example: selected {10, 20};
	 * account 1 maps to 10 and super 99, account 2 maps only to super 98. Group 10 matches, 98 is
	 * appended, and 20 is left over, so the call throws or removes 20.
	 */
	private void validateUsergroupsAndAccounts(JSONArray userGroups, Long[] associatedAccounts, EntityBeanObject newBean, boolean throwError) throws Exception {
		ArrayList<Long> associatedUsergroups = new ArrayList<Long>();
		if (!userGroups.isEmpty()) {
			for (int i = 0;  i < userGroups.length(); i++) {
				Long ugId = userGroups.getJSONObject(i).getLong("id");
				associatedUsergroups.add(ugId);
			}
		}
		ArrayList<Long> matchedUsergroups = new ArrayList<Long>();
		// The mapping data object is loaded once and filtered per account with an ACCOUNTID
		// criteria.
		DataObject ugAccDo = MSPUserGroupUtil.getInstance().getUserGroupAccMapDO();
		for (int i = 0; i < associatedAccounts.length; i++) {
			boolean groupAlreadyPresent = false;
			Long superGrpId = null;
			Long accId = associatedAccounts[i];
			Criteria accCrit = new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), accId, 0);
			Iterator it = ugAccDo.getRows("UserGroupsAccMapping", accCrit);
			while(it.hasNext()){
				Row r = (Row) it.next();
				Long ugId = (Long) r.getLong("USERGROUPID");				
				boolean isSuperGrp = (Boolean) r.getBoolean("ISSUPERGROUP");
				// If several rows for one account flag a super group, the last one read is kept.
				if (isSuperGrp) {
					superGrpId = ugId;
				}
				if (associatedUsergroups.contains(ugId)) {
					groupAlreadyPresent = true;
					// Matched groups are removed after all accounts are checked, so a group
					// mapped to several accounts counts for each of them.
					matchedUsergroups.add(ugId);
				}
			}
			// Accounts without any selected group get their super group added
			if (!groupAlreadyPresent && superGrpId != null) {
				EntityBeanObject ugBean = EntityBeanObject.getNewBeanObject(Entity.getByName("user_group"));
				ugBean.put("id", superGrpId);
				userGroups.put(ugBean);
			}
		}
		// Whatever remains after removing the matched ids are selected groups that no associated
		// account maps to.
		associatedUsergroups.removeAll(matchedUsergroups);
		if (!associatedUsergroups.isEmpty()) {
			if (throwError) {
				throw new SDPAPIException("sdp.msp.userrgoup.account.validation", 4001, "user_group_mapping");
			} else {
				// Rebuilds the list without the leftover ids; appended super groups stay, because
				// they are mapped to an account.
				JSONArray newUserGroups = new JSONArray();
				for (int i = 0;  i < userGroups.length(); i++) {
					JSONObject ugObj = userGroups.getJSONObject(i);
					Long ugId = ugObj.getLong("id");
					if (!associatedUsergroups.contains(ugId)) {
						newUserGroups.put(ugObj);
					}
				}
				newBean.put("user_group_mapping", newUserGroups);
			}
		} else {
			// Writes back the list, which now includes any super groups appended above.
			newBean.put("user_group_mapping", userGroups);
		}
	}
	
	/**
	 * Reads the "id" of every object as a Long, in order; an empty array gives a zero-length
	 * result.
	 */
	private Long[] convertJSONArraytoArray(JSONArray jsonArray) {
		Long[] returnArray = new Long[jsonArray.length()];
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObj = jsonArray.getJSONObject(i);
			returnArray[i] = jsonObj.getLong("id");
		}
		return returnArray;
	}
}
