/*
 * Adds account checks to release handling. validateUserForUserType decides whether a user may fill
 * a release role, testing either the template's associated accounts or the release's own account
 * through validateRoleUsersWithAccount. appendReleaseAssociationCriteria limits associable records
 * to the base record's account plus the MSP organization. The other methods read a release's
 * account through the GET API and add an account-name notification placeholder.
 */
package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPReleaseUtil extends ReleaseUtil {
	
	public static final Logger LOGGER = Logger.getLogger(MSPReleaseUtil.class.getName());
	
	/**
	 * The holder class delays creating the instance until getInstance first runs, and class
	 * initialisation creates it only once.
	 */
	private static class InstanceHolder {
		public static final MSPReleaseUtil INSTANCE = new MSPReleaseUtil();
	}
	
	public static MSPReleaseUtil getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public void validateUserForUserType(
		final String userType,
		final JSONObject user,
		final String roleName,
		final JSONObject releaseobj,
		final JSONObject templateJSON) throws Exception {
			
		final boolean isTemplateCase = templateJSON != null;

		// Outside template checks, and for the SDRM type in both cases, the inherited validation
		// runs first.
		if(!isTemplateCase || "SDRM".equals(userType)) {
			super.validateUserForUserType(userType, user, roleName, releaseobj, templateJSON);
		}

		if(isTemplateCase)
		{
			// When the release has a non-null site and the type is SGT or ST, the inherited check
			// replaces the account loop.
			if(releaseobj.has("site") && !releaseobj.isNull("site") && ("SGT".equals(userType) || "ST".equals(userType))) {
				super.validateUserForUserType(userType, user, roleName, releaseobj, templateJSON);
			}
			else
			{
				JSONArray tempAccounts = templateJSON.getJSONArray("associated_accounts");
				int len = tempAccounts.length();
				// A template with no associated accounts adds no account restriction.
				if(len > 0)
				{
					Long userID = user.getLong("id");
					boolean isAllUserRole = "ALL".equals(userType);
					int itr = 0;
					for(; itr < len; itr++)
					{
						JSONObject accountJSON = tempAccounts.getJSONObject(itr);
						if(validateRoleUsersWithAccount(isAllUserRole, userID, accountJSON))
						{
							break;
						}
					}
					// The loop reaches the end only when no account accepted the user; with
					// accounts [5, 9], failing for both leaves itr at 2 and the request is
					// rejected.
					if(itr == len)
					{
						LOGGER.log(Level.SEVERE, "{0} compatiblity failed for userID : {1} for release tempID : {2}", new Object[]{roleName, userID, templateJSON.getLong("id")});
						throw new SDPAPIException("common.calendar.invalidinputvalue", 4001, roleName);
					}
				}
			}
		}
		else
		{
			Long userID = user.getLong("id");
			boolean isAllUserRole = "ALL".equals(userType);
			// Without a template, only the ALL and SDRM types are checked against the release's
			// account.
			if(isAllUserRole || "SDRM".equals(userType))
			{
				if(!validateRoleUsersWithAccount(isAllUserRole, userID, releaseobj.getJSONObject("account")))
				{
					throw new SDPAPIException("common.calendar.invalidinputvalue", 4001, roleName);
				}
			}
		}
	}

	public boolean validateRoleUsersWithAccount(
		final boolean isAllUserRole,
		final Long userID,
		final JSONObject accountJSON) throws Exception {

		Long accountID = accountJSON.getLong("id");
		// By operator precedence this reads (isAllUserRole and the requester check) or not
		// tech-restricted, so any user not restricted as a technician for the account passes.
		return isAllUserRole && MSPProjectUtil.getInstance().validateRequesterAndAccount(userID, accountID, true) || !AccountUtil.getInstance().isTechRestrictedForAccount(accountID, userID);
	}

	public Long getReleaseAccountId(Long releaseId) throws Exception {
		// Fetches the release through an internal GET call and reads release.account.id from the
		// result.
		APIResult apiResult = SDPAPIUtil.invokeAPICall("release", releaseId, EntityOperation.GET, null, null, null, null, true, true, false, null, false, null, false).result;
		JSONObject result = apiResult.getResultJSON(EntityOperation.GET);
		JSONObject releaseJSON = result.getJSONObject("release");
		JSONObject accountJSON = releaseJSON.getJSONObject("account");
		Long releaseAccountId = accountJSON.getLong("id");
		LOGGER.log(Level.INFO, "releaseId = {0}, releaseAccountId = {1}", new Object[]{releaseId, releaseAccountId});
		return releaseAccountId;
	}
	
	public Criteria appendReleaseAssociationCriteria(Criteria baseCrit, Entity baseEnt, Entity referEnt, Long entityID) throws Exception {
		Long baseEntityAccountID = MSPDeskUtil.getInstance().getEntityAccountID(baseEnt.getName(), entityID);
		Long mspAccountId = AccountUtil.getInstance().getMSPOrganization();
		// A base record in the MSP organization gets no account limit, and baseCrit is returned
		// unchanged, even if null.
		if(baseEntityAccountID.equals(mspAccountId)) {
		    LOGGER.log(Level.FINE, "returning baseCrit as accountId belongs to MSP");
		    return baseCrit;
		}
		String referEntityName = referEnt.getName();
		// For example, base account 42 and MSP organization 1 give {42, 1}.
		Long[] allowedAccountList = {baseEntityAccountID, mspAccountId};
		Criteria mspCrit = null;
		// comparator 8 matches against the list of allowed values
		if("release".equals(referEntityName)) {
			mspCrit = new Criteria(Column.getColumn("ReleaseDetails", "ACCOUNTID"), allowedAccountList, 8);
		} else {
			// For other entities the account sits in their account field's table, so a subquery
			// selects the ids of records whose account is in the list, and the outer criterion
			// keeps only those ids.
			Field accountField = referEnt.getFieldByName("account");
			String accountFieldTableName = accountField.getTableName();
			Field referEntityIdField = referEnt.getIdentifierField();
			String referIdFieldColumnName = referEntityIdField.getColumnName();
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable(accountFieldTableName));
			subQuery.addSelectColumn(Column.getColumn(accountFieldTableName, referIdFieldColumnName));
			subQuery.setCriteria(new Criteria(Column.getColumn(accountFieldTableName, accountField.getColumnName()), allowedAccountList, 8));
			LOGGER.log(Level.FINE, "subQuery = {0}", new Object[] {subQuery});
			DerivedColumn dc = new DerivedColumn(referIdFieldColumnName, subQuery);
			mspCrit = new Criteria(Column.getColumn(referEntityIdField.getTableName(), referIdFieldColumnName), dc, 8);
		}
		// A null baseCrit yields just the account criterion.
		if (baseCrit != null) {
		    mspCrit = baseCrit.and(mspCrit);
		}
		return mspCrit;
	}
	
	public HashMap<String,String> getReleaseVariables(ResourceBundle bnd, String notificationType, boolean forSubject) {
		HashMap<String,String> variableMap = super.getReleaseVariables(bnd, notificationType, forSubject);
		// Overwrites any ${account.name} entry from the parent with the localized account label.
		variableMap.put("${account.name}", bnd.getString("sdp.msp.common.account"));
		return variableMap;
	}
	
}
