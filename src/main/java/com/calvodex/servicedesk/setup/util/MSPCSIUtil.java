/*
 * Narrows the base class's category, subcategory and item lookups to the accounts the current user
 * is mapped to, unless the installation runs under the SCP license. getModifiedQueryForCSI picks
 * the account set from the API input's csi_model (explicit accounts, then account groups), else
 * the thread's current account, else all of the user's accounts, and ANDs a category scope
 * criteria into the query. getCacheKey varies the cache key on the same inputs so that results
 * with different scopes don't share an entry. The public criteria builders check
 * applyAccountRestrictionForCSIAllowedValues first, then scope categories directly, or
 * subcategories and items through subqueries on category scope.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPAGMappingUtil;
import com.adventnet.mspdesk.util.MSPAccountGroupUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPCSIUtil extends CSIUtil {

	private static MSPCSIUtil mspCSIUtil = null;
	private static final Logger LOGGER = Logger.getLogger(MSPCSIUtil.class.getName());

	/**
	 * Holder idiom: the instance is created when getInstance first touches this class, and JVM
	 * class initialisation makes sure only one is built.
	 */
	private static class ObjectHolder
	{
		public static MSPCSIUtil mspCSIUtil = new MSPCSIUtil();
	}
	public static MSPCSIUtil getInstance()
	{
		return ObjectHolder.mspCSIUtil;
	}

	protected SelectQueryImpl getModifiedQueryForCSI(SelectQueryImpl sql) throws Exception {
		
		// Under the SCP license no account scope is added and the query is returned as it came in.
		if(ServiceDeskUtil.isSCPLicense()) {
			return sql;
		}
		
		Criteria cri = sql.getCriteria();
		Criteria mspCriteria = null;
		Long accountId = AccountThreadLocal.getAccountId();
		JSONArray accounts = null;
		// The user's accounts act as the filter for every branch below, so no scope can include an
		// account the user isn't mapped to.
		ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts();
		
		JSONObject inputData = getAPIRequestInputData();
		// associated_accounts takes precedence over associated_account_groups; with neither key
		// present, accounts stays null.
		if(inputData!=null && inputData.has("csi_model")){
			inputData = inputData.getJSONObject("csi_model");
			if(inputData.has("associated_accounts")){
				accounts = inputData.getJSONArray("associated_accounts");
			}else if(inputData.has("associated_account_groups")) {
				JSONArray accountGroupIds = inputData.getJSONArray("associated_account_groups");
				Long agIds[] = new Long[accountGroupIds.length()];
				for (int i = 0; i < accountGroupIds.length(); i++) {
					// optLong yields 0 for entries that are missing or not numeric, so such
					// entries become group id 0.
					agIds[i] = accountGroupIds.optLong(i);
				}
				MSPAccountGroupUtil agUtil = MSPAccountGroupUtil.getInstance();
				Boolean isContainsAllAccAG = agUtil.isContainsAllAccAgs(agIds);
				// If any chosen group covers all accounts, accounts stays null and the scope falls
				// through to the thread account or the user's accounts.
				if(!isContainsAllAccAG) {
					accounts = new JSONArray();
					accounts.putAll(agUtil.getAccountIdsOfAccountGroups(agIds));
				}
			}
		}
		
		MSPAGMappingUtil mspCategoryUtil = MSPAGMappingUtil.getInstance("category");
		
		if(accounts != null) {
			List accList =  accounts.toList();
			// Requested ids the user isn't mapped to are dropped, e.g. requested [5, 7] with user
			// accounts [5, 9] leaves [5]; each entry goes through its string form so Integer or
			// String JSON values compare as Long.
			accList.removeIf(accId -> (!userAccounts.contains(Long.valueOf(accId.toString()))));
			mspCriteria = mspCategoryUtil.getTemplateScopeCriteria(accList.toArray());
		} else if(accountId!=null && !Long.valueOf(0).equals(accountId) && userAccounts.contains(accountId)) {
			mspCriteria = mspCategoryUtil.getTemplateScopeCriteria(new Long[] {accountId});
		} else {
			SDRequestWrapper request = (SDRequestWrapper) MSPThreadLocal.get().get("17");
			String forParam = null;
			if(request != null){
				forParam = request.getParameter("for");
			}	
			// For "associated_to_all" or "businessrule" the scope helper receives null instead of
			// the user's account list.
			mspCriteria = mspCategoryUtil.getTemplateScopeCriteria(((forParam != null && ("associated_to_all".equals(forParam) || "businessrule".equals(forParam))) ? null : userAccounts.toArray()));
		}
		sql.setCriteria(cri.and(mspCriteria));
		
		return sql;
	}
	
	protected List getModifiedTableNameForCSI(List tableNames) throws Exception {
		// The mapping table names are appended to the caller's list, which is changed in place and
		// also returned.
		tableNames.add("CategoryAccountMapping");
		tableNames.add("CategoryAccountGroupMapping");
		tableNames.add("AccountGroupsAccountMapping");
		return tableNames;
	}

	protected JSONObject getAPIRequestInputData() {
		 APIRequest apiRequest = APIContext.getAPIRequest();
		 JSONObject inputData = apiRequest.inputData.getInputJSON();
		 return inputData;
	}
	
	/**
	 * Builds on the base key. Input with csi_model.associated_accounts keeps the base key alone,
	 * while account-group input does not. Otherwise the account id is appended, with null treated
	 * as 0. For account 0 the "for" marker and the user id are added as well. Examples: account 12
	 * gives "base_12"; no account with for=businessrule and user 5 gives "base_0_ASSOC_TO_ALL_5".
	 */
	@Override
	protected String getCacheKey() throws Exception {
		String key = super.getCacheKey();
		Long accountId = AccountThreadLocal.getAccountId();
		JSONObject inputData = this.getAPIRequestInputData();
		if(inputData!=null && inputData.has("csi_model")){
			inputData = inputData.getJSONObject("csi_model");
			if(inputData.has("associated_accounts")){
				return key;
			}
		}
		if(accountId == null) {
			accountId = 0L;
		}
		key = key + "_"+accountId;
		if(Long.valueOf(0).equals(accountId)) {
			SDRequestWrapper request = (SDRequestWrapper) MSPThreadLocal.get().get("17");
			if(request != null) {
				String forParam = request.getParameter("for");
				if(forParam != null && ("associated_to_all".equals(forParam) || "businessrule".equals(forParam))) {
					key = key + "_"+"ASSOC_TO_ALL";
				}
			}
			key = key + "_"+ServiceDeskUtil.getInstance().getUserId();	
		}
		return key;
	}
	
	protected JSONObject getModifiedCategoryObj(JSONObject categoryobj) throws Exception{
		// JSONObject.put returns the same object, so the caller's categoryobj is changed and
		// returned with the thread's account id.
		return categoryobj.put("accountId", AccountThreadLocal.getAccountId());
	}
	
	/**
	 * Returns false, meaning no restriction, under SCP, or when no account is given (null or 0)
	 * and userId is an SDAdmin or the system user, or the current session user's account set
	 * equals the set of all accounts; in every other case it returns true.
	 */
	public boolean applyAccountRestrictionForCSIAllowedValues(Long userId,Long accountId) throws Exception{
		
		if(ServiceDeskUtil.isSCPLicense()) {
			return false;
		}
		
		if(accountId == null || (accountId!=null && accountId.equals(0L))) {
			if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",userId) || ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
				return false;
			}
			// This check uses the current session user's id from ServiceDeskUtil, not the userId
			// argument.
			Set accountList = AccountUtil.getInstance().getUserAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId());
			if(accountList.equals(AccountUtil.getInstance().getAllAccounts_ReadOnly().keySet())) {
				return false;
			}
		}
		return true;
	}

	public Criteria getUsersAssociatedCategory(Criteria baseCrit,Long userId,Long accountID)throws Exception{
		if(applyAccountRestrictionForCSIAllowedValues(userId, accountID)) {
			ArrayList<Long> userAccounts = new ArrayList<Long>(AccountUtil.getInstance().getUserAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId()));
			MSPAGMappingUtil mspCategoryUtil = MSPAGMappingUtil.getInstance("category");
			// The scope over all of the session user's accounts is merged into baseCrit by the
			// mapping utility.
			baseCrit = mspCategoryUtil.mergeTemplateScopeCriteria(baseCrit, userAccounts.toArray());
		}
		return baseCrit;
	}
	
	/**
	 * Scopes subcategories to one account when accountID is non-zero, else to all of the session
	 * user's accounts. It does this by matching SubCategoryDefinition.CATEGORYID against a
	 * subquery of category ids that pass the category scope.
	 */
	public Criteria getUsersAssociatedSubCategory(Criteria baseCrit,Long userId,Long accountID)throws Exception{
		if(applyAccountRestrictionForCSIAllowedValues(userId, accountID)) {
			ArrayList<Long> accounts = new ArrayList<Long>();
			if(accountID != null && !Long.valueOf(0).equals(accountID)) {
				accounts.add(accountID);
			} else {
				accounts = new ArrayList<Long>(AccountUtil.getInstance().getUserAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId()));
			}
			MSPAGMappingUtil mspCategoryUtil = MSPAGMappingUtil.getInstance("category");
			Criteria accountCriteria = mspCategoryUtil.getTemplateScopeCriteria(accounts.toArray());
			
			final SelectQuery accmappingQuery = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
			accmappingQuery.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
			accmappingQuery.setCriteria(accountCriteria);
			final DerivedColumn categIdColumn = new DerivedColumn("CATEGORYID", accmappingQuery);
			Criteria accMappingcrit = new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"),categIdColumn, 8);
			
			// With no base criteria, the scope criteria alone is returned.
			if(baseCrit != null) {
				baseCrit = baseCrit.and(accMappingcrit);
			} else {
				baseCrit = accMappingcrit;
			}
			
		}
		return baseCrit;
	}
	
	/**
	 * Same as the subcategory variant one level down: the subquery joins subcategories to their
	 * categories so the category scope can filter them, and it yields the subcategory ids that
	 * ItemDefinition.SUBCATEGORYID is matched against.
	 */
	public Criteria getUsersAssociatedItems(Criteria baseCrit,Long userId,Long accountID)throws Exception{
		if(applyAccountRestrictionForCSIAllowedValues(userId, accountID)) {
			final SelectQuery accmappingQuery = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
	    	accmappingQuery.addJoin(new Join("SubCategoryDefinition", "CategoryDefinition", new String[] { "CATEGORYID" }, new String[] { "CATEGORYID" }, 1));
	    	accmappingQuery.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));

	    	ArrayList accounts = new ArrayList();	    	
			if(accountID != null && !Long.valueOf(0).equals(accountID)) {
				accounts.add(accountID);
			} else {
				accounts = new ArrayList<Long>(AccountUtil.getInstance().getUserAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId()));
			}
			MSPAGMappingUtil mspCategoryUtil = MSPAGMappingUtil.getInstance("category");
			Criteria accountCriteria = mspCategoryUtil.getTemplateScopeCriteria(accounts.toArray());
			accmappingQuery.setCriteria(accountCriteria);
			
	    	final DerivedColumn categIdColumn = new DerivedColumn("SUBCATEGORYID", accmappingQuery);
			Criteria accMappingcrit = new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"),categIdColumn, 8);
			if(baseCrit != null) {
				baseCrit = baseCrit.and(accMappingcrit);
			} else {
				baseCrit = accMappingcrit;
			}
		}
		return baseCrit;
	}
	
	public boolean isCategoryValidForAccount(Long categoryId, Long accountId) throws Exception {
		MSPAGMappingUtil mspCategoryUtil = MSPAGMappingUtil.getInstance("category");
		// The check is delegated to the category mapping utility's template validity check.
		return mspCategoryUtil.isTemplateValidForAccount(categoryId, accountId);
	}
	

}
