/*
 * Adds MSP billing rules to request and request-task worklogs on top of the inherited worklog
 * handling. isAuthorized restricts account managers and the billing fields, then defers to the
 * parent check. modifyCriteriaForReferEntityAllowedValues walks the navigation chain up to the
 * owning request and limits which account contracts a worklog may reference. handleOperation
 * serves get_time_split and run_through_billrules, each authorized through this class's
 * isAuthorized against an ADD auth info before any computing. getDiff rewrites charge-time diffs
 * into display strings and drops removable fields, and propagateHistoryToParent writes matched
 * bill-rule details into the parent's history before the inherited propagation.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountContractDetails;
import com.adventnet.mspdesk.util.CriteriaBasedBillingUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.SPBillRuleDetails;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.BillingTimerUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPRequestWorklogHandler extends RequestWorklogHandler
{
	public MSPRequestWorklogHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		Long parentID = info.parentInfo.getParentId();
		Entity parentEntity = info.parentInfo.getParentEntity();
		// The original operation and the convenience operation name are what decide whether an
		// account manager may proceed.
		EntityOperation operationToCheck = info.originalEntityOperation;
		String convenienceOperationName = apiRequest.convenienceOperationName;
		
		// For the additional cost items field, the answer rests only on whether the parent request
		// is under a contract, and every other check is skipped; parentID here is still the direct
		// parent.
		if(info.referringField != null && "additional_cost_items_conf".equals(info.referringField.getName()))
		{
			return MSPBillingUtil.getInstance().isRequestInContract(parentID);
		}
		
		// A task worklog's parent is the task, so the request id is taken from the grandparent for
		// the view check below.
		if(parentEntity.isDescendantOf(Entity.getByName("base_task"))) // NO I18N
		{
			parentID = info.parentInfo.getGrandParentInfo().getParentId();
		}
		
		// Account managers never reach the inherited check: the result is true only when the
		// operation is allowed for them and the request is viewable, and false otherwise.
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) // NO I18N
		{
			/* A/c Managers are limited to the operations allowed for them and to requests they can view */
			if(MSPWorklogUtil.getInstance().isAccManagerAllowedForOperation(operationToCheck, convenienceOperationName))
			{
				if(TaskScopeUtils.getInstance().userAllowedToViewEntity("request", parentID))
				{
					return true;
				}
			}
			
			return false;
		}
		
		// 'billed_through' & 'billing_status' fields may be changed only by users allowed to mark worklogs billed and paid.
		if(info.referringField != null && ("billed_through".equals(info.referringField.getName()) || "billing_status".equals(info.referringField.getName()) )
				&& MSPBillingUtil.getInstance().canMarkWorklogBilledAndPaid() == false)
		{
			return false;
		}
		
		// All remaining users fall through to the inherited role-based authorization.
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria criteria, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins,
			APIRequest apiRequest) throws Exception
	{
		// Internal calls flag themselves through this transient value and get the incoming
		// criteria back unchanged.
		Boolean isInternalAPICall = (Boolean) apiRequest.getTransientValue("isInternalAPICall");
		if (isInternalAPICall != null && isInternalAPICall) //modifyCriteria is not needed for Internal API requests.
		{
			return criteria;
		}
		Boolean allowTaskWorklogBilling = MSPBillingUtil.getInstance().canAllowTaskWorklogBilling(null,referringEntityId);
		// Only the account contract field is narrowed here; every other field uses the inherited
		// logic.
		if("accountcontract".equals(referringField.getName()))
		{
			String parentEntity = apiRequest.navigationInfo.getParentEntity().getName();
			Long contractId = null;
			Long accountId = null;
			Long parentEntitytId = apiRequest.navigationInfo.getParentId();
			Criteria modCrit = null;
			NavigationInfo taskInfo = apiRequest.navigationInfo;
			// When the navigation goes through request_worklog, the real owner sits one level up,
			// so both the entity name and the id move to the grandparent.
			if("request_worklog".equals(parentEntity))
			{
				taskInfo = apiRequest.navigationInfo.getGrandParentInfo();
				parentEntity = apiRequest.navigationInfo.getGrandParentInfo().getParentEntity().getName();
				parentEntitytId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
			}
			// A task resolves to its request only when task worklog billing is allowed; otherwise
			// parentEntity stays request_task and the final else applies with contractId still
			// null.
			if("request_task".equals(parentEntity) && allowTaskWorklogBilling)
			{
				parentEntity = taskInfo.getGrandParentInfo().getParentEntity().getName();
				parentEntitytId = taskInfo.getGrandParentInfo().getParentId();
			}
			// The request's contract and account are looked up only if the request is in a
			// contract and the user may view associated billing contracts.
			if("request".equals(parentEntity) && MSPBillingUtil.getInstance().isRequestInContract(parentEntitytId)
					&& MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract())
			{
				contractId = MSPBillingUtil.getInstance().getContractId(parentEntitytId);
				accountId = MSPDeskUtil.getInstance().getWOAccountId(parentEntitytId);
				// Incident-based requests offer only the request's own contract.
				if(MSPBillingUtil.getInstance().isIncidentBasedRequest(parentEntitytId))
				{
					modCrit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"),contractId,QueryConstants.EQUAL);
				}
				else
				{
					Long wlContractId = MSPBillingUtil.getInstance().getContractIdFromChargeId(referringEntityId);
					// Users who may associate contracts and change them per worklog get every
					// active Charge Per Hour contract of the request's account, ORed with the
					// worklog's current contract when it has one, i.e. (active AND account AND
					// plan) OR contract equals the worklog's contract.
					if(MSPDeskUtil.getInstance().hasPermissionToAssociateContract() && MSPDeskUtil.getInstance().canChangeContractAtWorklogLevel())
					{
						modCrit = new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"),true,QueryConstants.EQUAL);
						modCrit = modCrit.and(new Criteria(Column.getColumn("AccountContract", "ACCOUNTID"),accountId,QueryConstants.EQUAL));
						modCrit = modCrit.and(new Criteria(Column.getColumn("ServicePlan", "PLANTYPE"),"Charge Per Hour",QueryConstants.EQUAL));
						if(wlContractId != null)
						{
							modCrit = modCrit.or(new Criteria(Column.getColumn("AccountContract", "CONTRACTID"),wlContractId,QueryConstants.EQUAL));
						}
					}	
					else
					{
						// A null referring id is a worklog not yet saved: it may use only the
						// request's contract, and only while that contract is active; an existing
						// worklog is held to its current contract.
						if(referringEntityId == null) 
						{
							modCrit = new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"),true,QueryConstants.EQUAL);
							modCrit = modCrit.and(new Criteria(Column.getColumn("AccountContract", "CONTRACTID"),contractId,QueryConstants.EQUAL));
						}
						else{
							modCrit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"),wlContractId,QueryConstants.EQUAL);
						}
					}
				}
			}
			else
			{
				// Reached when the request is not in a contract, the view permission is lacking,
				// or a task could not be resolved; contractId is still null here.
				modCrit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"),contractId,QueryConstants.EQUAL);
			}

			// The contract filter is ANDed with any incoming criteria, and the inherited narrowing
			// is not applied for this field.
			if(criteria != null)
			{
				criteria = criteria.and(modCrit);
			}
			else
			{
				criteria = modCrit;
			}
			return criteria;
		}
		return super.modifyCriteriaForReferEntityAllowedValues(criteria, referEnt, referringEntityId, referringField, referEntData,currentValueInDB, joins, apiRequest);
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception 
	{
		String moduleName = apiRequest.navigationInfo.getParentEntity().getName();
		// worklogId may be null; run_through_billrules then takes the contract from the request
		// instead of from the worklog.
		Long worklogId = apiRequest.entityId;
		Boolean allowTaskWorklogBilling = MSPBillingUtil.getInstance().canAllowTaskWorklogBilling(null,worklogId);
		// get_time_split divides the interval into operational, non-operational, weekend and
		// holiday hours for the owning request.
		if(apiRequest.convenienceOperationName.equals("get_time_split")) // No I18N
		{
			// On a task without task worklog billing, both custom operations are rejected with
			// 4001.
			if("request_task".equals(moduleName) && !allowTaskWorklogBilling)
			{
				throw new SDPAPIException(4001);
			}
			
			MSPWorklogBean eob = (MSPWorklogBean) apiRequest.inputData.getBeanObjectInInput();
			// A start time and an end time must both be present and non-null; a missing start
			// gives 4012 on start_time, and a missing end gives 4012 on end_time.
			if(eob.has("start_time") && !eob.get("start_time").equals(JSONObject.NULL) && eob.getStartTimeValue() != null ) // No I18N
			{
				if(eob.has("end_time") && !eob.get("end_time").equals(JSONObject.NULL) && !((JSONObject)eob.get("end_time")).get("value").equals(null)) // No I18N
				{	
					Long starttime = eob.getStartTimeValue();
					Long endtime = eob.getEndTimeValue();
					// Equal times pass, while a start after the end is rejected as 4001 on
					// start_time.
					if(starttime > endtime)
					{
						throw new SDPAPIException(4001, "start_time");
					}
					Long requestId = null;
					// Authorization uses this class's isAuthorized with an ADD operation on the
					// current navigation, so the account manager rules apply here as well.
					AuthInfo info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity,EntityOperation.ADD, apiRequest.navigationInfo,null, Boolean.FALSE);
					if (isAuthorized(info,null,null,apiRequest) == false) 
					{
						throw new SDPAPIException(4002);
					}
					
					// For a task worklog the request is the grandparent, and otherwise it is the
					// direct parent.
					if("request_task".equals(moduleName))
					{
						requestId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
					}
					else{
						requestId = apiRequest.navigationInfo.getParentId();
					}
					
					// The returned map is read by the four keys below, and each value is turned
					// into a time-spent JSON through the bean.
					HashMap hours = BillingTimerUtil.getInstance().getHours(requestId,starttime,endtime,worklogId);
					JSONObject resultData = new JSONObject();
					JSONObject timeSplitJSON = new JSONObject();
					timeSplitJSON.put("operHours", eob.getTimeSpentJSON((Long)hours.get("operHours")));
					timeSplitJSON.put("nonOperHours", eob.getTimeSpentJSON((Long)hours.get("nonOperHours")));
					timeSplitJSON.put("weekendHours", eob.getTimeSpentJSON((Long)hours.get("weekendHours")));
					timeSplitJSON.put("holidayHours", eob.getTimeSpentJSON((Long)hours.get("holidayHours")));

					resultData.put("time_split", timeSplitJSON);
					EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("worklog"); // No I18N
					er.setData(resultData);
					return new APIResult(er);
				}
				throw new SDPAPIException(4012, "end_time"); // No I18N
			}
			throw new SDPAPIException(4012, "start_time"); // No I18N
		}
		else if(apiRequest.convenienceOperationName.equals("run_through_billrules")) // No I18N
		{
			if("request_task".equals(moduleName) && !allowTaskWorklogBilling)
			{
				throw new SDPAPIException(4001);
			}
			
			AuthInfo info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity,EntityOperation.ADD, apiRequest.navigationInfo,null, Boolean.FALSE);
			if (isAuthorized(info,null,null,apiRequest) && MSPBillingUtil.getInstance().isAllowedToViewTotalCost()) 
			{
			
				MSPWorklogBean eob = (MSPWorklogBean) apiRequest.inputData.getBeanObjectInInput();
				Long workorderId = apiRequest.navigationInfo.getParentId();
				// For task worklogs, the request id comes from the grandparent.
				if("request_task".equals(moduleName))
				{
					workorderId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
				}
				Long contractId = null;
				// An explicit contractId in the input wins; otherwise a new worklog uses the
				// request's contract and an existing one uses its own contract.
				if(eob.has("contractId") && !eob.get("contractId").equals(JSONObject.NULL)) // No I18N
				{	
					contractId = (Long) eob.get("contractId");
				}
				else
				{
					if(worklogId == null)
					{
						contractId = MSPBillingUtil.getInstance().getContractId(workorderId);
					}
					else
					{
						contractId = MSPBillingUtil.getInstance().getContractIdFromChargeId(worklogId);
					}
				}
				Long woAccId = MSPDeskUtil.getInstance().getWOAccountId(workorderId);
				Long contractAccId = MSPBillingUtil.getInstance().getAccountForContract(contractId);
				// The contract must belong to the request's account; for example, a request on
				// account 5 with a contract on account 7 fails with 4001 on contractId, and a
				// request with no account always fails.
				if(woAccId == null || !woAccId.equals(contractAccId))
				{
					throw new SDPAPIException(4001,"contractId"); // No I18N
				}
				

				Long currentWLTechId = null;
				// The technician, worklog type and UDF values are optional and are passed on as
				// null when absent.
				if(eob.has("techId") && !eob.get("techId").equals(JSONObject.NULL)) // No I18N
				{
					currentWLTechId = (Long) eob.get("techId");
				}
				Long worklogTypeId = null;
				if(eob.has("worklogTypeId") && !eob.get("worklogTypeId").equals(JSONObject.NULL)) // No I18N
				{
					worklogTypeId = (Long) eob.get("worklogTypeId");
				}

				JSONObject worklogAddlJSON=null;
				if(eob.has("udf_fields") && !(eob.getJSONObject("udf_fields").equals(JSONObject.NULL)))
				{
					worklogAddlJSON = eob.getJSONObject("udf_fields");
				}

				// The rule-evaluation result is returned as is under cost_details.
				JSONObject spBillRuleDetailsJSONObject = CriteriaBasedBillingUtil.getInstance().applyRulesAndGetSPBillRuleDetailsJSONForWLTech(workorderId, worklogId,currentWLTechId, worklogTypeId,worklogAddlJSON,contractId);

				JSONObject resultData = new JSONObject();
				resultData.put("cost_details",spBillRuleDetailsJSONObject);
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("worklog"); // No I18N
				er.setData(resultData);
				return new APIResult(er);
			}
			else{
				throw new SDPAPIException(4002);
			}
		}
		return super.handleOperation(apiRequest);
	}

	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception 
	{
		// Edits are made on the cloned object rather than on olddo.
		DataObject clonedOldDO = null;
		if (olddo != null) {
			clonedOldDO = (DataObject) olddo.clone();
			// newdo is dereferenced here, so it must be non-null whenever olddo is non-null.
			if (clonedOldDO.containsTable("WorkLogCharges")|| newdo.containsTable("WorkLogCharges")) {
				Row newRow = null, oldRow = null;
				if (clonedOldDO.containsTable("WorkLogCharges")) {
					oldRow = clonedOldDO.getRow("WorkLogCharges");
				}
				if (newdo.containsTable("WorkLogCharges")) {
					newRow = newdo.getRow("WorkLogCharges");
				}
				// TIMESPENT on the old side is set to the new value, or to null when the new
				// object has no charges row, so the raw TIMESPENT column is evened out before
				// diffing.
				if (newRow != null && oldRow != null) {
					oldRow.set("TIMESPENT", newRow.get("TIMESPENT"));
					clonedOldDO.updateRow(oldRow);
				} 
				else if (newRow != null) {
					oldRow = new Row("WorkLogCharges");
					oldRow.set("TIMESPENT", newRow.get("TIMESPENT"));
					clonedOldDO.addRow(oldRow);
				}
				else 
				{
					oldRow.set("TIMESPENT", null);
					clonedOldDO.updateRow(oldRow);
				}
			}
		}

		List<FieldDiff> historyDiffValues = super.getDiff(clonedOldDO, newdo);
		// The loop runs over a copy so that removing and adding on historyDiffValues does not
		// disturb the iterator.
		List<FieldDiff> clonedHistoryDiffValues = new ArrayList<FieldDiff>(historyDiffValues);
		Iterator<FieldDiff> itr = clonedHistoryDiffValues.iterator();
		while(itr.hasNext()) 
		{
			FieldDiff fieldDiff = itr.next();
			String fieldName = fieldDiff.getFieldOrColName();
			// Hourly time columns are swapped for a diff carrying display strings, formatted by
			// the mapped entity field; the replacement is appended, so these entries move to the
			// end of the list.
			if(MSPWorklogUtil.CPH_WORKLOG_TIME_FIELDS_COL_MAP.containsKey(fieldName)) 
			{
				String entityFieldName = (String) MSPWorklogUtil.CPH_WORKLOG_TIME_FIELDS_COL_MAP.get(fieldName);
				Long oldValue = (Long) fieldDiff.getOldValue();
				String oldDispValue = WorklogUtil.getInstance().getTimeSpentDisplayString(oldValue, entity.getFieldByName(entityFieldName));
				Long newValue = (Long) fieldDiff.getNewValue();
				String newDispValue = WorklogUtil.getInstance().getTimeSpentDisplayString(newValue, entity.getFieldByName(entityFieldName));
				historyDiffValues.remove(fieldDiff);
				historyDiffValues.add(new FieldDiff(fieldName, oldDispValue, newDispValue));
			} 
			else if (MSPWorklogUtil.WORKLOG_DIFF_REMOVABLE_FIELDS_COL_MAP.contains(fieldName)) 
			{
				historyDiffValues.remove(fieldDiff);
			}
		}
		return historyDiffValues;
		
	}

	@Override
	protected void propagateHistoryToParent(Object id, String operation,String desc, DataObject childDO, NavigationInfo info,List<FieldDiff> historyDiffValues, EntityBeanObject partialObj,Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception
	{
		// Billing details are written only when the parent keeps history for itself and for
		// sub-entities, and always before the inherited propagation.
		if (info != null && info.getParentEntity() != null && info.getParentEntity().isHistoryNeeded() && info.getParentEntity().isSubEntityHistoryNeeded())
		{
			addBillingDetailsInEntityHistory(id, operation, childDO, info);
		}
		super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj, entityIDMap, additionalInfo);
			
	}
	
	/**
	 * Records the matched bill rule and contract in the parent's history for added or edited
	 * worklogs on a billable Charge Per Hour contract; when WorklogToContract is present, the
	 * NoBillRequestCharges and DiffRequestCharges rows are read as well.
	 */
	protected void addBillingDetailsInEntityHistory(Object id,String operation,DataObject childDO,NavigationInfo info) throws Exception
	{
		String parentEntity = info.getParentEntity().getName();
		MSPBillingUtil.getInstance().canAllowTaskWorklogBilling(null,(Long)id);
		if(MSPBillingUtil.getInstance().allowContractHandlingForModule(parentEntity,null,(Long)id) && childDO.containsTable("WorklogToContract") &&
				(operation.equals("add") || operation.equals("edit")))
		{
			Row contractRow = childDO.getRow("WorklogToContract");
			Row billableRow = childDO.getRow("NoBillRequestCharges");
			Long contractId = (Long) contractRow.get("CONTRACTID");
			Boolean isBillable = (Boolean) billableRow.get("ISBILLABLEWORKLOG");
			AccountContractDetails conDetails = MSPBillingUtil.getInstance().getContractCostDetails(contractId);
			if(conDetails != null && "Charge Per Hour".equals(conDetails.getPlanType()) && isBillable )
			{
				String contractName = MSPBillingUtil.getInstance().getContractNameFromContractId(contractId);
				Row diffRequestChargesRow = childDO.getRow("DiffRequestCharges");
				// The matched rule is found by the SPBRID stored on the DiffRequestCharges row,
				// within the contract's rule map.
				SPBillRuleDetails matchedSPBillRuleDetails = (SPBillRuleDetails) conDetails.getSPBillRuleDetailsMap().get(diffRequestChargesRow.get("SPBRID"));
				Long parentEntityId = info.getParentId();
				Long worklogId = (Long) id;
				String operationString;
				// The history operation tag picks task or request and UPDATE for edit, otherwise
				// ADD.
				if("request_task".equals(parentEntity))
				{
					operationString = operation.equals("edit") ? "UPDATE_requesttaskworklog": "ADD_requesttaskworklog";
				}
				else
				{
					operationString = operation.equals("edit") ? "UPDATE_requestworklog": "ADD_requestworklog";
				}
				CriteriaBasedBillingUtil.getInstance().updateBillRuleDetailsInEntityHistory(parentEntityId, worklogId,conDetails.getServicePlanDetails().getServicePlanName(),matchedSPBillRuleDetails,operationString, ServiceDeskUtil.getInstance().getUserId(),contractName,parentEntity);   
			}
		}
	}
}
