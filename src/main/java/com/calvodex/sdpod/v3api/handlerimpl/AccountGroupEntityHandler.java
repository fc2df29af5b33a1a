/*
 * Serves the account-group API entity with two extra list operations, "get_all_account_groups" and
 * "get_all_associated_accounts", and hands every other operation to the parent handler. Both list
 * operations are open only to web-client requests and return id/name JSON pairs. Add, edit, search
 * and authorization first run the parent logic, then pass through the shared MSPAccMappingUtil for
 * temporary account mappings, template scope and template authorization. When the global setting
 * "IsAccountUsedAcrossAccountGroups" is the string "false", accounts present in
 * AccountGroupsAccountMapping are treated differently, both in the accounts listing and in the
 * allowed values of the "associated_accounts" field.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPAccMappingUtil;
import com.adventnet.mspdesk.util.MSPAccountGroupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountGroupEntityHandler extends AdminEntityHandler {
	
	/**
	 * Static and reassigned by every constructor call, so all instances share the util fetched for
	 * the entity name of the most recently constructed handler.
	 */
	private static MSPAccMappingUtil mspAGUtil = null;
	
	protected static final Logger LOGGER = Logger.getLogger(AccountGroupEntityHandler.class.getName());
	
	public AccountGroupEntityHandler(Entity entity) {
		super(entity);
		mspAGUtil = MSPAccMappingUtil.getInstance(entity.getName());
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String convenienceOperationName = apiRequest.convenienceOperationName;
		APIResult result = null;
		switch (convenienceOperationName) {
		case "get_all_account_groups": {
			// Requests not from the web client fail with error 4007 before any lookup is done.
			if(!apiRequest.isFromWebClient()) {
				throw new SDPAPIException(4007);
			}
			EntityMessages em = new EntityMessages();
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("account_groups");
			// Any failure is recorded as a failure message and logged, but a response is still
			// built; in that case the data is never set.
			try {
				Map<Long, String> accountGroupsMap = MSPAccountGroupUtil.getInstance().getAllAccountGroups(Boolean.FALSE);
				
				// Each map entry becomes {"id": key as text, "name": value}; for example the entry
				// 5 -> "Gold" gives {"id":"5","name":"Gold"}. Output order follows the map's
				// iteration order.
				JSONObject[] accountGroups = accountGroupsMap.entrySet().stream().map(entry -> {
					Map.Entry<Long, String> agEntry = entry;
					JSONObject accountGroup = new JSONObject();
					accountGroup.put("id", agEntry.getKey().toString());
					accountGroup.put("name", agEntry.getValue().toString());
					return accountGroup;
				}).toArray(JSONObject[]::new);
				er.setData(accountGroups);
			} catch (Exception e) {
				em.addFailure(e);
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
			}
			er.addMessages(em);
			result = new APIResult(er);
			break;
		}
		case "get_all_associated_accounts": {
			if(!apiRequest.isFromWebClient()) {
				throw new SDPAPIException(4007);
			}
			EntityMessages em = new EntityMessages();
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("accounts");
			try {
				// Starts as an empty array, so an empty result still sends an empty list rather
				// than no data.
				JSONObject[] accounts = new JSONObject[0] ;
				// Only the exact string "false" takes this query branch; a null or any other value
				// falls through to the per-user account map.
				if ("false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("IsAccountUsedAcrossAccountGroups", "AccountGroups"))) {
					
					SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AccountDefinition"));
					// Joins each account to its group-mapping row on ORG_ID = ACCOUNTID, and the
					// criteria on the next line test the mapping's ACCOUNTID against null.
					sql.addJoin( new Join("AccountDefinition", "AccountGroupsAccountMapping",new String[] {"ORG_ID"}, new String[] {"ACCOUNTID"}, 1));
					sql.setCriteria(new Criteria(Column.getColumn("AccountGroupsAccountMapping", "ACCOUNTID"),null,0));
					sql.addSelectColumn(Column.getColumn("AccountGroupsAccountMapping", "*"));
					sql.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
					sql.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME"));
					sql.addSortColumn(new SortColumn(Column.getColumn("AccountDefinition", "ORG_NAME"), true));
					
					// Runs after the base query is built, so the active-account condition and any
					// join it needs are added on top of the join and filter above.
					AccountUtil.getInstance().appendAccountActiveCriteriaInSQLAndAddJoinIfNeeded(Boolean.TRUE, sql);
					
					DataObject accDO = DataAccessUtil.getInstance().get(sql);;
					// An empty result, or one without AccountDefinition rows, leaves the empty
					// array in place.
					if(!accDO.isEmpty() && accDO.containsTable("AccountDefinition")) {
						accounts = accDO.getRowsAsStream("AccountDefinition").map(row -> {
							JSONObject account = new JSONObject();
							account.put("id", row.get("ORG_ID").toString());
							account.put("name", row.getString("ORG_NAME"));
							return account;
						}).toArray(JSONObject[]::new);
					}
				} else {
					// Uses the accounts readable by the requesting user; the map is raw, so keys
					// and values are converted with toString and the array is cast back.
					Map accMap = AccountUtil.getInstance().getAllAccounts_ReadOnly(apiRequest.userId);
					accounts = (JSONObject[]) accMap.entrySet().stream().map(entry -> {
						Map.Entry accountEntry = (Map.Entry) entry;
						JSONObject account = new JSONObject();
						account.put("id", accountEntry.getKey().toString());
						account.put("name", accountEntry.getValue().toString());
						return account;
					}).toArray(JSONObject[]::new);
					
				}
				
				er.setData(accounts);
			} catch (Exception e) {
				em.addFailure(e);
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
			}
			er.addMessages(em);
			result = new APIResult(er);
			break;
		}
		default:
			result = super.handleOperation(apiRequest);
		}
		return result;
	}
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id,
			Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		
		Criteria returnCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
		
		// Applies only to the "associated_accounts" field and only when the setting is "false". It
		// adds a test of AccountDefinition.ORG_ID against a subquery over every ACCOUNTID in
		// AccountGroupsAccountMapping.
		if("associated_accounts".equals(referringField.getName()) && "false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("IsAccountUsedAcrossAccountGroups", "AccountGroups"))) {
			SelectQueryImpl accGroupSubQuery = new SelectQueryImpl(Table.getTable("AccountGroupsAccountMapping"));
			accGroupSubQuery.addSelectColumn(Column.getColumn("AccountGroupsAccountMapping", "ACCOUNTID"));
			DerivedColumn column = new DerivedColumn("ACCOUNTID",accGroupSubQuery);
			Criteria accCrit = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), column, 9);
			// The parent may return no criteria; the new criterion is then used alone instead of
			// being ANDed onto null.
			if(returnCrit == null) {
				returnCrit = accCrit;
			}
			else {
				returnCrit = returnCrit.and(accCrit);
			}
		}
		
		return returnCrit;
	}

	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		// Dynamic fields are dropped unless they come from one of the two account-group field
		// tables. Non-dynamic fields and the fields kept here still go through the parent's check.
		if (field.isDynamicField() && !"AccountGroupMultiSelectFields".equals(field.getTableName()) && !"AccountGroupAdditionalFields".equals(field.getTableName())) {
			return Boolean.FALSE;
		}
		return super.includeFieldInMetainfo(field, inputData, parentInfo);
	}
	
	protected boolean isNewUDFFlow() {
		return Boolean.TRUE;
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		// The parent builds the DataObject first; the util then adjusts temporary account mappings
		// on it, and its return value is used as the result.
		return mspAGUtil.handleTempAccMappingInAddOrEdit(apiRequest, super.convertToDO(apiRequest));
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		// For edits the parent updates the DataObject before the mapping step; the util's return
		// value is not used here, so it must change the object in place.
		super.updateDOForEdit(apiRequest, dobj);
		mspAGUtil.handleTempAccMappingInAddOrEdit(apiRequest, dobj);

	}

	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		// The template scope criteria are merged onto whatever search criteria the parent
		// produced.
		return mspAGUtil.mergeTemplateScopeCriteria(super.getSearchCriteria(input, sq));
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception {
		// The template check runs first and short-circuits, so the parent's role check runs only
		// when the template check passes.
		return mspAGUtil.isAuthorizedForTemplate(info, eob, apiRequest) && super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
}
