/*
 * Scopes solution data for MSP deployments so technicians reach only solutions flagged for all
 * accounts or mapped to one of their own accounts. The scoping applies to list queries and to
 * history queries. Authorization adds template and solution-forward checks for non-admin
 * technicians before the parent's checks. Owner and approver pick lists are narrowed to
 * technicians mapped to the solution's saved accounts, using the technician-account mapping table
 * held in a cache. A web-client convenience call, get_owners_for_accounts, pages through the
 * technician list API and returns every owner it collects.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPAGMappingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.MSPSolutionPermissionUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPSolutionHandler extends SolutionHandler {

	/**
	 * Static, so all instances share it; each constructor call replaces it with the instance for
	 * that handler's entity, and isAuthorized uses whichever was set last.
	 */
	private static MSPAGMappingUtil mspSolutionAGUtil = null;

	public MSPSolutionHandler(Entity entity) {
		super(entity);
		mspSolutionAGUtil = MSPAGMappingUtil.getInstance(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception {
		String entityName = apiRequest.entity.getName();
		// On an attachment update with a bean id, the ViewSolutions permission alone decides; a
		// null bean or null id falls through to the checks below.
		if ("attachment".equalsIgnoreCase(entityName) && apiRequest.operation == EntityOperation.UPDATE) {
			Long solId = null;
			if (eob != null) {
				solId = (Long) eob.getId();
			}
			if (solId != null) {
				return (MSPSolutionPermissionUtil.getInstance().isUserPermitted("ViewSolutions", solId));
			}
		}
		
		// These checks run only under an MSP license, only for technicians and only for non-list
		// requests; holders of the SDAdmin role skip them.
		if(ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && !info.isGetList){
			if (!ServiceDeskUtil.getInstance().isUserContainsRole ("SDAdmin", apiRequest.userId)) {
					if(!mspSolutionAGUtil.isAuthorizedForTemplate(info, eob, apiRequest)){
						return false;
					}
	
				// Global entries skip the forward check. Otherwise every gathered id must pass:
				// bulk ids plus the bean id, or the request's entityId when the bean has none. For
				// example, bulk ids {5, 7} and entityId 9 check 5, 7 and 9, and any one failure
				// denies.
				if(!(eob != null && eob.has("is_global") && !eob.isNull("is_global") && eob.getBoolean("is_global"))){ //don't carry forward if the entry is global
					ArrayList<Long> solIds = new ArrayList<Long>();
					if (apiRequest.isBulkOperation()) {
						Long[] ids = apiRequest.inputData.getEntityIDs();
						if (ids != null) {
							solIds.addAll(Arrays.asList(ids));
						}
					}
					Long solId = null;
					if (eob != null && eob.getId() != null) {
						solId = (Long) eob.getId();
					} else {
						solId = apiRequest.entityId;
					}
					if (solId != null) {
						solIds.add(solId);
					}
					if (!solIds.isEmpty()) {
						for (Long id : solIds) {
							if (!MSPSolutionPermissionUtil.getInstance().isUserPermittedForSolutionForward(id)) {
									return false;
							}
						}
					}
				}
			}
	    } 
		// Passing the MSP checks still leaves the final answer to the parent handler.
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// Parent scoping runs first, so the account restriction is ANDed onto whatever criteria it
		// set.
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		
		// SCP licenses, non-technicians and users allowed to view all get no account restriction.
		if(ServiceDeskUtil.isSCPLicense()){
			return;
		}

		if (!ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) {
			return;
		}

		if(MSPAPIAdminUtil.getInstance().canUserViewAll(apiRequest.userId)) {
			return;
		}
		
		Criteria criteria = query.getCriteria();
		// The user's account ids become the IN list matched against
		// SolutionAccountMapping.ACCOUNTID inside the subquery.
		Criteria accCrit = getAccountBasedCriteriaForSolutions(AccountUtil.getInstance().getUserAccounts_ReadOnly(apiRequest.userId).toArray(), QueryConstants.IN, "Solution", "SOLUTIONID");
		if (criteria != null) {
			criteria = criteria.and(accCrit);
		} else {
			criteria = accCrit;
		}
		query.setCriteria(criteria);
	}
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		Criteria crit=super.modifyCriteriaForReferEntityAllowedValues(cri,referEnt, referringEntityId, referringField, referEntData, currentValueInDB, joins, apiRequest);
		// Applies only to owner or approver fields pointing at technicians, outside SCP, and only
		// when a solution id exists to read accounts from.
		if(!ServiceDeskUtil.isSCPLicense() && "technician".equalsIgnoreCase(referEnt.getName()) && ("owner".equalsIgnoreCase(referringField.getName()) || "approver".equalsIgnoreCase(referringField.getName())) && referringEntityId != null) {
			// When an update changes associated_accounts, the saved accounts no longer match the
			// request, so the parent criteria are returned without the account filter.
			if(apiRequest.operation == EntityOperation.UPDATE && "solution".equalsIgnoreCase(apiRequest.entity.getName()) && "owner".equalsIgnoreCase(referringField.getName())) {
				EntityBeanObject newBean = (EntityBeanObject) apiRequest.inputData.getCurrentBeanObject();
				EntityBeanObject oldBean = (EntityBeanObject) apiRequest.authInfo.oldBean;
				Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
				if(diff.containsKey("associated_accounts")) {
					return crit;
				}
			}
			// Reads the saved solution's accounts; an empty list adds no filter, leaving every
			// technician the parent allows.
			JSONArray accounts = this.get(referringEntityId).getJSONArray("associated_accounts");
			Long[] accountIds = new Long[accounts.length()];
			for (int i = 0; i < accounts.length(); i++) {
				 JSONObject accObj = accounts.getJSONObject(i);
				 accountIds[i] = accObj.getLong("id");
			}
			if(accountIds.length > 0) {
				// For example, accounts [3, 4] yield the technicians mapped to 3 or 4, and
				// AaaUser.USER_ID must be in that set.
				Criteria accCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), getTechniciansForAccounts(accountIds).toArray(), QueryConstants.IN);
				if (crit != null) {
					crit = crit.and(accCrit);
				} else {
					crit = accCrit;
				}
			}
		}
		return crit;
	}
	
	/**
	 * Builds a subquery of solution ids that either have ALL_ACCOUNTS true or a mapping row whose
	 * ACCOUNTID matches val under the given comparator, then returns tableName.columnName IN that
	 * subquery. An empty array leaves only all-accounts solutions; a non-array val is always
	 * compared.
	 */
	protected Criteria getAccountBasedCriteriaForSolutions(Object val, int comparator, String tableName, String columnName) throws Exception{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Solution"));

		sq.addSelectColumn(Column.getColumn("Solution", "SOLUTIONID"));
		Join join = new Join("Solution","SolutionAccountMapping", new String[]{"SOLUTIONID"},new String[]{"SOLUTIONID"},1);
		sq.addJoin(join);
		Criteria criteria = new Criteria(Column.getColumn("Solution", "ALL_ACCOUNTS"), true, QueryConstants.EQUAL);
		if (val instanceof Object[]) {
			Object[] obj = (Object[]) val;
			if (obj.length > 0) {
				criteria = criteria.or(new Criteria(Column.getColumn("SolutionAccountMapping", "ACCOUNTID"), val, comparator));
			}
		}else{
			criteria = criteria.or(new Criteria(Column.getColumn("SolutionAccountMapping", "ACCOUNTID"), val, comparator));
		}
		sq.setCriteria(criteria);
		DerivedColumn column = new DerivedColumn("SOLUTIONID",sq);
		return new Criteria(Column.getColumn(tableName,columnName), column, QueryConstants.IN);
	}

	/**
	 * Filters the cached mapping rows in memory; returns an empty set when the cache lacks the
	 * table.
	 */
	private Set<Long> getTechniciansForAccounts(Long[] accountIds) throws Exception {
		DataObject techAccDOCache = getTechnicianAccountMappingDOFromCache();
		Set<Long> techs = new HashSet<Long>(); 
		if(techAccDOCache != null && techAccDOCache.containsTable("TechnicianAccountMapping")){
			Criteria crit = new Criteria(Column.getColumn("TechnicianAccountMapping", "ACCOUNTID"), accountIds, QueryConstants.IN);
			Iterator userAccountItr = techAccDOCache.getRows("TechnicianAccountMapping", crit);
			while (userAccountItr.hasNext()) {
				techs.add(((Row) userAccountItr.next()).getLong("TECHNICIANID"));
			}
		}
		return techs;
	}

	private DataObject getTechnicianAccountMappingDOFromCache() throws Exception {
		// On a cache miss the whole mapping table is loaded, sorted by TECHNICIANID, and stored
		// under techAccDO with that table name passed alongside it.
		DataObject techAccDOCache = (DataObject) CacheUtil.getFromCache("techAccDO");
		if (techAccDOCache == null) {
			List tableLst = new ArrayList(1);
			tableLst.add("TechnicianAccountMapping");
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TechnicianAccountMapping"));
			sq.addSelectColumn(Column.getColumn("TechnicianAccountMapping", "*"));
			sq.addSortColumn(new SortColumn(Column.getColumn("TechnicianAccountMapping", "TECHNICIANID"), true));
			techAccDOCache = DataAccessUtil.getInstance().get(sq);
			CacheUtil.addToCache("techAccDO", techAccDOCache, tableLst);
		}
		return techAccDOCache;
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		// Only ADD requests outside SCP whose convenience name is get_owners_for_accounts and that
		// come from the web client are handled here; all others go to the parent.
		if(!ServiceDeskUtil.isSCPLicense() && EntityOperation.ADD.equals(apiRequest.operation)) {
			String convOperation = apiRequest.convenienceOperationName;
			if(apiRequest.isFromWebClient() && "get_owners_for_accounts".equalsIgnoreCase(convOperation)) {
				// The request's list info is passed as the filter for the technician list calls.
				JSONObject input_data = apiRequest.inputData.getListInfoJSON();
				EntityMessages em = new EntityMessages();
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("owner");
				er.setData(getOwners(input_data, apiRequest));
				er.addMessages(em);
				return new APIResult(er);
			}
		}
		
		return super.handleOperation(apiRequest);
	}
	
	/**
	 * Mutates the caller's JSON by overwriting row_count and start_index. Pages of 100 are
	 * requested with start_index 0, 100, 200 and so on while has_more_rows is true; a failed call
	 * ends the loop and keeps the owners already collected.
	 */
	private JSONObject[] getOwners(JSONObject input_data,APIRequest apiRequest) throws Exception{

		int start_index = 0;
		int row_count = 100;
		input_data.put("row_count", row_count);
		input_data.put("start_index", start_index);

		boolean has_more = false;
		List<JSONObject> ownerArr = new ArrayList<JSONObject>();
		do {
			APIRequest apiReq = SDPAPIUtil.invokeListAPICall("technician", input_data, "/solutions/owner", apiRequest.userId, false, true);
			if (SDPAPIUtil.isAPICallSuccessfull(apiReq)) {
				JSONObject resObj = apiReq.result.er.getResultJSON(EntityOperation.GET);
				has_more = resObj.getJSONObject("list_info").getBoolean("has_more_rows");
				start_index += 100;
				JSONArray result = resObj.getJSONArray("owner");
				for (int i = 0; i < result.length(); i++) {
					ownerArr.add(result.getJSONObject(i));
				}
				input_data.put("start_index", start_index);
			} else {
				has_more = false;
			}
		} while (has_more);
		return ownerArr.toArray(new JSONObject[ownerArr.size()]);
	
	}

	@Override
	public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception{
		Criteria criteria = super.getHistoryFilterCriteria(input, entityId, navigationInfo);
		// The request comes from the thread's API context because this signature does not carry
		// it.
		APIRequest apiRequest = APIContext.getAPIRequest();
		// The parent criteria stay unchanged only when the license is SCP and the user is a
		// technician, or when the user may view all; every other case adds the account subquery on
		// SolutionHistory.SOLUTIONID.
		if(ServiceDeskUtil.isSCPLicense() && ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)){
			return criteria;
		}
		if(MSPAPIAdminUtil.getInstance().canUserViewAll(apiRequest.userId)) {
			return criteria;
		}
		Criteria accCrit = this.getAccountBasedCriteriaForSolutions(AccountUtil.getInstance().getUserAccounts_ReadOnly(apiRequest.userId).toArray(), QueryConstants.IN, "SolutionHistory", "SOLUTIONID");
		criteria = APIFrameworkUtil.mergeCriteria(criteria, accCrit);
		return criteria;
	}

}
