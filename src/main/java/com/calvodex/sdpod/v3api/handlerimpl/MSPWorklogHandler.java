/*
 * Adds contract billing to worklogs on top of WorklogHandler. It covers access checks for worklogs
 * reached through a parent, billing rows when a worklog is created or edited, form metadata shaped
 * by the contract's plan, narrower choices for the billing and contract reference fields, parent
 * history and diff cleanup, and two custom operations that return a time split and bill rule
 * costs. Create and edit run the inherited DataObject build first, then deleteBillingRows, then
 * handleBillingRows, all on one DataObject. Both billing steps read the current MSPWorklogBean
 * from apiRequest.inputData, so they see the same contract id and charges.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.mspdesk.util.AccountContractDetails;
import com.adventnet.mspdesk.util.CriteriaBasedBillingUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.SPBillRuleDetails;
import com.adventnet.mspdesk.util.ServicePlanDetails;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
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
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPWorklogHandler extends WorklogHandler {
	public MSPWorklogHandler(Entity entity) {
		super(entity);
	}
	

	/**
	 * Extra rules apply only when the path does not start at "worklogs", that is, when the worklog
	 * is reached under a parent. A denial returns false at once, and additional_cost_items_conf
	 * under a request returns the contract check without consulting super. A permitted
	 * billed_through or billing_status reference still goes on to the account manager check and
	 * then to super.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		if(!"worklogs".equals(apiRequest.firstTokenInPath) ) {
			
			Entity parentEntity = info.parentInfo.getParentEntity();
			String parent = parentEntity.getName();
			EntityOperation operationToCheck = info.originalEntityOperation;
			Long parentID = info.parentInfo.getParentId();
			String convenienceOperationName = apiRequest.convenienceOperationName;
			
			// Any accountcontract reference under a parent other than request is refused, whatever
			// the user's roles.
			if(info.referringField != null && "accountcontract".equals(info.referringField.getName()) && !"request".equals(parent)){
					return false;
			}
			else if(info.referringField != null && "additional_cost_items_conf".equals(info.referringField.getName()) && "request".equals(parent)){
					return MSPBillingUtil.getInstance().isRequestInContract(parentID);
			}
			else if(info.referringField != null && "billed_through".equals(info.referringField.getName()) || info.referringField != null && "billing_status".equals(info.referringField.getName())) {
				if(!MSPBillingUtil.getInstance().canMarkWorklogBilledAndPaid()) {
					return false;
				}
			}
			// An account manager who may view worklogs gets a scope check on the parent record
			// instead of the inherited role check. This applies only to GET reads (plain, _links,
			// summary or metainfo) under request, problem or change.
			if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewWorkLog") && operationToCheck == EntityOperation.GET && 
						 ("_links".equals(convenienceOperationName) || "summary".equals(convenienceOperationName) || convenienceOperationName == null || "metainfo".equals(convenienceOperationName)) &&
						 ("request".equals(parent) || "problem".equals(parent) || "change".equals(parent))){
				return TaskScopeUtils.getInstance().userAllowedToViewEntity(parent, parentID);
			}
			
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
	
	/**
	 * Order matters: super fills the DataObject, deleteBillingRows prunes billing tables that no
	 * longer apply, and handleBillingRows rewrites the charge row that remains.
	 */
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dob = super.convertToDO(apiRequest);
		deleteBillingRows(apiRequest, dob);
		handleBillingRows(apiRequest, dob);
		return dob;
	}
	

	/**
	 * Edits go through the same prune-then-rewrite sequence as creation, applied to the DataObject
	 * that super has just updated.
	 */
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		deleteBillingRows(apiRequest, dobj);
		handleBillingRows(apiRequest, dobj);
	}
	
	/**
	 * Billing rows are dropped from the DataObject when the worklog has no contract, is not
	 * billable, or its contract's plan is incident based. Contract link and charge rows are
	 * removed only in the no-contract case, while the per-rule charge row is removed in all three.
	 * Only the first row of each table is deleted.
	 */
	private void deleteBillingRows(APIRequest apiRequest, DataObject dob) throws Exception {
//		 If no contract is associated, the worklog is not billable or the plan is incident based, delete the billing rows that are present.
		MSPWorklogBean mspBean = (MSPWorklogBean) apiRequest.inputData.getCurrentBeanObject();
		Long contractId = mspBean.getContractID();
		Long worklogId = mspBean.getId();
		// The null test comes first, so getPlanType is never asked about a missing contract.
		if ( contractId == null || !mspBean.isBillable() || MSPBillingUtil.isIncidentBasedServicePlan(MSPBillingUtil.getInstance().getPlanType(contractId))){
			if( contractId == null) {
				if(dob.containsTable("WorklogToContract")){
				   dob.deleteRow(dob.getFirstRow("WorklogToContract"));
				}
				if(dob.containsTable("WorkLogCharges")){
				   dob.deleteRow(dob.getFirstRow("WorkLogCharges"));
				}
			
			
			}
			if(dob.containsTable("DiffRequestCharges")){
			   dob.deleteRow(dob.getFirstRow("DiffRequestCharges"));
			}
		}
		// This step runs whatever the first block decided. On UPDATE, if the contract does not let
		// technicians add charges, AddRequestCharges rows whose REQUESTCHARGEID matches the
		// worklog id are deleted straight from the database rather than from dob.
		if(apiRequest.operation.equals(EntityOperation.UPDATE) && !MSPBillingUtil.getInstance().isAllowTechAddCharges(contractId)){
			Criteria crit =  new Criteria(new Column("AddRequestCharges","REQUESTCHARGEID"),worklogId,0);
			DataAccessUtil.getInstance().delete(crit);	
		}
	}
	
	/**
	 * Only acts when a contract is set and the DataObject carries a WorkLogCharges row, which
	 * deleteBillingRows keeps in that case. The row's costs are overwritten from the bean.
	 */
	private void handleBillingRows(APIRequest apiRequest, DataObject dob) throws Exception {
		MSPWorklogBean mspBean = (MSPWorklogBean) apiRequest.inputData.getCurrentBeanObject();
		Long contractId = mspBean.getContractID();
		if( contractId != null && dob != null && dob.containsTable("WorkLogCharges")){
			Row wlCostRow  = dob.getFirstRow("WorkLogCharges");
			wlCostRow.set("WORKLOGCOST", mspBean.getTechCharge());
			wlCostRow.set("ADDITIONALCOST", mspBean.getOtherCharge());
			// The total is the plain sum of the two charges: a tech charge of 40.0 and other
			// charges of 10.0 store 50.0.
			wlCostRow.set("TOTALCOST", (mspBean.getTechCharge() + mspBean.getOtherCharge()));
			dob.updateRow(wlCostRow);
		}
	}
	
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		// moduleName stays null when the request starts at "worklogs", so the request-only branch
		// below is skipped for top-level calls.
		JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
		String moduleName = null;
		if(!"worklogs".equals(apiRequest.firstTokenInPath)) {
			moduleName = apiRequest.navigationInfo.getParentEntity().getName();
		}
		ArrayList removableList = null;
		JSONObject fields = metaInfo.getJSONObject("fields");
		// Only the "form" context gets defaults, read-only flags and contract details. Other
		// contexts just prune fields.
		if(apiRequest.inputData.getContextParam()!= null && apiRequest.inputData.getContextParam().equals("form")) {
					
					JSONObject isBillableField = fields.getJSONObject("is_billable");
		            // The default is the inverse of the DefaultNonBillable setting: if that is
		            // true, new worklogs default to non-billable.
		            isBillableField.put("default_value", !ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("WorkLog", "DefaultNonBillable"));
		            isBillableField.put("read_only", !MSPDeskUtil.getInstance().canModifyIsBillableWorkLogField());
		            
		            
		            
		            Long contractId = null;
		            Long worklogId = apiRequest.entityId;
		            
		            // An existing worklog takes the contract recorded on its charge. A new one
		            // takes the request's contract, where a result of 0L means none and leaves
		            // contractId null.
		            if("request".equals(moduleName)) {	
		            		Long requestId = apiRequest.navigationInfo.getParentId();
				            if (worklogId != null) {
				            	contractId = MSPBillingUtil.getInstance().getContractIdFromChargeId(worklogId);
				            }
				            else if(MSPBillingUtil.getInstance().getContractId(requestId) != 0L) {
				            	contractId = MSPBillingUtil.getInstance().getContractId(requestId);
				            }
				            
				            JSONObject contractField = fields.getJSONObject("accountcontract");
				            MSPWorklogUtil.getInstance().addDefaultValueForStartTime(fields,requestId,worklogId);
				            
				            // A contract adds a read-only total_cost field and a contractInfo
				            // block with currency and contract type. It also sets the contract
				            // field's default and may force is_billable off when the request
				            // itself is not billable.
				            if (contractId != null) {
						        JSONObject totalCostMeta = new JSONObject();
								totalCostMeta.put("display_key", "sdp.common.worklogattribute.total_charge");
								totalCostMeta.put("read_only", true);
								totalCostMeta.put("form_field", "false");
								totalCostMeta.put("type","double");
								fields.put("total_cost", totalCostMeta);
						        JSONObject contractInfo = new JSONObject();
						        contractInfo.put("currency", MSPBillingUtil.getInstance().getContractCurrency(contractId));
						        MSPWorklogUtil.getInstance().addDefaultValueForAccountContract(contractField,contractId);
								if(!MSPBillingUtil.getInstance().isBillable(requestId)) {
									isBillableField.put("default_value",false);
								}
						        ServicePlanDetails spDetails =  MSPBillingUtil.getInstance().getServicePlan(MSPBillingUtil.getInstance().getServicePlanIdFromContId(contractId)); 
						        // A "Charge Per Hour" plan is reported as "Hour Based". If its
						        // plan forbids changing time, the four time buckets become
						        // read-only. Every other plan type is reported as "Incident
						        // Based".
						        if( "Charge Per Hour".equals(spDetails.getPlanType())) {
						        	contractInfo.put("contract_type", "Hour Based");
						        	boolean overWriteTime = spDetails.getAllowTimeModify();
						        	if(!overWriteTime) {
						        		JSONObject operTimeField = fields.getJSONObject("operational_time_spent");
						        		JSONObject nonOperTimeField = fields.getJSONObject("non_operational_time_spent");
						        		JSONObject weekendTimeField = fields.getJSONObject("weekend_time_spent");
						        		JSONObject holidayTimeField = fields.getJSONObject("holiday_time_spent");
						        		operTimeField.put("read_only", true);
						        		nonOperTimeField.put("read_only", true);
						        		weekendTimeField.put("read_only", true);
						        		holidayTimeField.put("read_only", true);
						        	}
						        }
						        else {
						        	contractInfo.put("contract_type", "Incident Based");
						        }
						        // The contract field is locked when the user may not associate
						        // contracts, may not change the contract per worklog, or the plan
						        // is incident based.
						        if(!MSPDeskUtil.getInstance().hasPermissionToAssociateContract() || !MSPDeskUtil.getInstance().canChangeContractAtWorklogLevel()) {
						            contractField.put("read_only", true);
						        }
						        else if(MSPBillingUtil.getInstance().isIncidentBasedServicePlan(spDetails.getPlanType())) {
						        	contractField.put("read_only", true);
								}
				                metaInfo.put("contractInfo", contractInfo);
				            }
				            // Runs even when contractId is null, so isAllowTechAddCharges alone
				            // decides whether additional_cost_items is offered.
				            if(MSPBillingUtil.getInstance().isAllowTechAddCharges(contractId)){
				            	JSONObject addCostMeta = new JSONObject() ;
				            	addCostMeta.put("display_key", "sdp.msp.bill.additional.cost");
					            fields.put("additional_cost_items", addCostMeta);
				            }
			        }
			        
			        if(worklogId != null) {
			        	
			        	// An existing worklog's whole form is read-only for account managers and
			        	// for worklogs that are frozen.
			        	if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager") || MSPBillingUtil.getInstance().isWorkLogFreezed(worklogId))
			        	{
			        		metaInfo.put("read_only", true);
			        	}
			        }
			        // The form path passes the resolved contract id and true for the last
			        // argument; the non-form path at the else passes null and false.
			        removableList = MSPWorklogUtil.getInstance().getRemovableFieldsForWorklogMeta(contractId, moduleName, true, true);
		        }
		        else {
		        	removableList = MSPWorklogUtil.getInstance().getRemovableFieldsForWorklogMeta(null, moduleName, true, false);
		        	JSONObject isBillableField = fields.getJSONObject("is_billable");
					// Outside the form, is_billable is no longer offered as sortable.
					isBillableField.remove("sortable");
		        }
		        if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
			            ArrayList allowedFields = MSPWorklogUtil.getInstance().getFieldsForAccManager();
			            // fields is copied first because org.json's keySet is backed by the object
			            // itself. Calling removeAll on it directly would strip the live fields
			            // before the removal list is built.
			            JSONObject clonedJson = new JSONObject(fields.toMap());
			            Set<String> clonedFields = clonedJson.keySet();
			            clonedFields.removeAll(allowedFields);
			            removableList.addAll(clonedFields);
			    }
			        // Every field collected above, including the account manager extras, is
			        // removed from the returned metadata.
			        for (int i = 0;i < removableList.size(); i++) {
			        	fields.remove((String)removableList.get(i));
			        }
		return metaInfo;
	}
	

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria criteria, Entity referEnt, Long referringEntityId, Field referringField,
			Object referEntData, Object currentValueInDB, ArrayList<Join> joins,APIRequest apiRequest) throws Exception {
		// Internal API calls receive the caller's criteria unchanged, skipping both the billing
		// mode and contract filters.
		Boolean isInternalAPICall = (Boolean) apiRequest.getTransientValue("isInternalAPICall");
		if(isInternalAPICall != null && isInternalAPICall) {
			return criteria;
		}
		// Two BILLINGMODENAME conditions against "Job Sheet" and "Contract" are ANDed onto any
		// incoming criteria. This branch does not return, so the result still passes through the
		// inherited method at the end.
		if ("billed_through".equals(referringField.getName())) {
			Criteria modCrit = null;
			modCrit = new Criteria(Column.getColumn("WorklogBillingMode", "BILLINGMODENAME"),"Job Sheet",1);
			modCrit = modCrit.and(new Criteria(Column.getColumn("WorklogBillingMode", "BILLINGMODENAME"),"Contract",1));
			if(criteria != null) {
				criteria = criteria.and(modCrit);
			}
			else {
				criteria = modCrit;
			}
			
		}
		
		else if("accountcontract".equals(referringField.getName())) {
			String parentEntity = apiRequest.navigationInfo.getParentEntity().getName();
			Long contractId = null;
			Long accountId = null;
			Long parentEntitytId = apiRequest.navigationInfo.getParentId();
			Criteria modCrit = null;
			// When the path is nested under a worklog, the request context is read one level
			// higher, from the grandparent.
			if ("worklog".equals(parentEntity)) {
				parentEntity = apiRequest.navigationInfo.getGrandParentInfo().getParentEntity().getName();
				parentEntitytId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
			}
			if ("request".equals(parentEntity) && MSPBillingUtil.getInstance().isRequestInContract(parentEntitytId) && MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract()) {
				contractId = MSPBillingUtil.getInstance().getContractId(parentEntitytId);
				accountId = MSPDeskUtil.getInstance().getWOAccountId(parentEntitytId); 
				// An incident-based request offers only the request's own contract.
				if(MSPBillingUtil.getInstance().isIncidentBasedRequest(parentEntitytId)) {
					modCrit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"),contractId,0);
				}
				else {
					Long wlContractId = MSPBillingUtil.getInstance().getContractIdFromChargeId(referringEntityId);
					// Users allowed to associate and change contracts see active "Charge Per Hour"
					// contracts of the request's account. The OR is applied to the whole ANDed
					// chain, so the worklog's current contract stays selectable even when it fails
					// those filters.
					if(MSPDeskUtil.getInstance().hasPermissionToAssociateContract() && MSPDeskUtil.getInstance().canChangeContractAtWorklogLevel()) {
						modCrit = new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"),true,0);
						modCrit = modCrit.and(new Criteria(Column.getColumn("AccountContract", "ACCOUNTID"),accountId,0));
						modCrit = modCrit.and(new Criteria(Column.getColumn("ServicePlan", "PLANTYPE"),"Charge Per Hour",0));
						if(wlContractId != null) {
							modCrit = modCrit.or(new Criteria(Column.getColumn("AccountContract", "CONTRACTID"),wlContractId,0)); 
						}
					}
					else {
						// Without those permissions, a new worklog may only pick the request's
						// contract if it is active. An existing one is held to the contract it
						// already has.
						if(referringEntityId == null) {
							modCrit = new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"),true,0);
							modCrit = modCrit.and(new Criteria(Column.getColumn("AccountContract", "CONTRACTID"),contractId,0));
						}
						else {
							modCrit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"),wlContractId,0);
						}
						
					}
				}	
			}
			else {
				// Outside a request with a contract the user may view, the filter compares
				// CONTRACTID with a null contractId.
				modCrit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"),contractId,0);
			}
			if(criteria != null) {
				criteria = criteria.and(modCrit);
			}
			else {
				criteria = modCrit;
			}
			return criteria;
			
		}
			return super.modifyCriteriaForReferEntityAllowedValues(criteria, referEnt, referringEntityId, referringField, referEntData, currentValueInDB, joins,apiRequest);
		}
	
	protected EntityOperation checkAndGetOperationForMSPActions(APIRequest apiRequest, EntityOperation operation) {
			// An allowed_values lookup on the accountcontract entity is treated as a GET; every
			// other request keeps the operation passed in.
			if("allowed_values".equals(apiRequest.convenienceOperationName) && "accountcontract".equals(apiRequest.entity.getName())) {
				return EntityOperation.GET;
			}
			return operation;
		}
	
	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info,
			List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		// Billing history is written before the inherited history, and only when the parent keeps
		// history for itself and for its sub-entities.
		if(info != null && info.getParentEntity() != null && info.getParentEntity().isHistoryNeeded() && info.getParentEntity().isSubEntityHistoryNeeded()) {
			addBillingDetailsInWOHistory(id, operation, childDO, info);
		}
		super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj, entityIDMap, additionalInfo);
	}
	
	protected void addBillingDetailsInWOHistory(Object id, String operation, DataObject childDO, NavigationInfo info) throws Exception{
		String parentEntity =info.getParentEntity().getName();
		// Only request worklogs being added or edited with a contract link qualify. The code then
		// expects NoBillRequestCharges and, for billable hourly contracts, DiffRequestCharges rows
		// in the same DataObject.
		if("request".equals(parentEntity) && childDO.containsTable("WorklogToContract") && (operation.equals("add") || operation.equals("edit"))){
			Row contractRow = childDO.getRow("WorklogToContract");
			Row billableRow = childDO.getRow("NoBillRequestCharges");
			Long contractId = (Long) contractRow.get("CONTRACTID");
			Boolean isBillable =(Boolean) billableRow.get("ISBILLABLEWORKLOG");

			AccountContractDetails conDetails =MSPBillingUtil.getInstance().getContractCostDetails(contractId);
			if(conDetails != null && "Charge Per Hour".equals(conDetails.getPlanType()) && isBillable){
				String contractName = MSPBillingUtil.getInstance().getContractNameFromContractId(contractId);
				Row diffRequestChargesRow = childDO.getRow("DiffRequestCharges");
				// The bill rule that matched is found by the SPBRID stored on the per-rule charge
				// row. It is logged under UPDATE_requestworklog for edits and ADD_requestworklog
				// for additions.
				SPBillRuleDetails matchedSPBillRuleDetails = (SPBillRuleDetails)conDetails.getSPBillRuleDetailsMap().get(diffRequestChargesRow.get("SPBRID"));
				CriteriaBasedBillingUtil.getInstance().updateBillRuleDetailsInEntityHistory(
				info.getParentId(),(Long)id, conDetails.getServicePlanDetails().getServicePlanName(),matchedSPBillRuleDetails
				,(operation.equals("edit") ? "UPDATE_requestworklog" : "ADD_requestworklog"),ServiceDeskUtil.getInstance().getUserId(),contractName,parentEntity);
			}
		}
	}
	
	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		DataObject clonedOldDO = null;
		if(olddo != null) {
			// The old DataObject is cloned so aligning TIMESPENT below leaves the caller's copy
			// untouched.
			clonedOldDO = (DataObject) olddo.clone();
			// Align TIMESPENT of the old copy with the new one so it stays out of the diff
			if(olddo != null && (clonedOldDO.containsTable("WorkLogCharges") || newdo.containsTable("WorkLogCharges"))) {
				Row newRow = null, oldRow = null;
				if(clonedOldDO.containsTable("WorkLogCharges")) {
					oldRow = clonedOldDO.getRow("WorkLogCharges");
				}
				if(newdo.containsTable("WorkLogCharges")) {
					newRow = newdo.getRow("WorkLogCharges");
				}
				// If both copies have a charge row, the new TIMESPENT is copied over. If only the
				// new one does, a row holding just TIMESPENT is added to the old copy. If only the
				// old one does, its TIMESPENT is cleared.
				if(newRow != null && oldRow != null) {
					oldRow.set("TIMESPENT", newRow.get("TIMESPENT"));
					clonedOldDO.updateRow(oldRow);
				} else if(newRow != null) {
					oldRow = new Row("WorkLogCharges");
					oldRow.set("TIMESPENT", newRow.get("TIMESPENT"));
					clonedOldDO.addRow(oldRow);
				} else {
					oldRow.set("TIMESPENT", null);
					clonedOldDO.updateRow(oldRow);
				}
			}
		}
		List<FieldDiff> historyDiffValues = super.getDiff(clonedOldDO, newdo);
		// Iterating a copy lets entries be removed from and appended to historyDiffValues without
		// breaking the iterator.
		List<FieldDiff> clonedHistoryDiffValues = new ArrayList<>(historyDiffValues);
		Iterator<FieldDiff> itr = clonedHistoryDiffValues.iterator();
		while (itr.hasNext()) {
			FieldDiff fieldDiff = itr.next();
			String fieldName = fieldDiff.getFieldOrColName();
			// Hourly time columns are replaced by display strings built from the matching entity
			// field, and the new entry moves to the end of the list. Columns in the removable set
			// are dropped from history altogether.
			if(MSPWorklogUtil.CPH_WORKLOG_TIME_FIELDS_COL_MAP.containsKey(fieldName)) {
				String entityFieldName = (String) MSPWorklogUtil.CPH_WORKLOG_TIME_FIELDS_COL_MAP.get(fieldName) ;
				Long oldValue = (Long) fieldDiff.getOldValue();
				String oldDispValue = WorklogUtil.getInstance().getTimeSpentDisplayString(oldValue, entity.getFieldByName(entityFieldName));
				Long newValue = (Long) fieldDiff.getNewValue();
				String newDispValue = WorklogUtil.getInstance().getTimeSpentDisplayString(newValue, entity.getFieldByName(entityFieldName));
				historyDiffValues.remove(fieldDiff);
				historyDiffValues.add(new FieldDiff(fieldName, oldDispValue, newDispValue));
			} else if(MSPWorklogUtil.WORKLOG_DIFF_REMOVABLE_FIELDS_COL_MAP.contains(fieldName)) {
				historyDiffValues.remove(fieldDiff);
			} 
		}
		return historyDiffValues;
	}


	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		// get_time_split requires both start_time and end_time values and rejects a start later
		// than the end with 4001. Equal times pass, since the check is strictly greater.
		if(apiRequest.convenienceOperationName.equals("get_time_split")) {
			MSPWorklogBean eob = (MSPWorklogBean)apiRequest.inputData.getBeanObjectInInput();
			if ((!eob.has("start_time")) || eob.get("start_time").equals(JSONObject.NULL)|| eob.getStartTimeValue() == null){			
				throw new SDPAPIException(4012,"start_time");
			}
			if ((!eob.has("end_time"))||eob.get("end_time").equals(JSONObject.NULL) || ((JSONObject)eob.get("end_time")).get("value").equals(null)){			
				throw new SDPAPIException(4012,"end_time");
			}
			Long starttime = eob.getStartTimeValue();
			Long endtime = eob.getEndTimeValue();
			if(starttime > endtime) {
					throw new SDPAPIException(4001,"start_time");
			}
			// Authorization is checked as an ADD through isAuthorized above, so the parent-path
			// rules apply here as well.
			AuthInfo info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, EntityOperation.ADD, apiRequest.navigationInfo, null, false);
			if(!isAuthorized(info, null, null, apiRequest)) {
					throw new SDPAPIException(4002);
			}
			
			Long requestId = apiRequest.navigationInfo.getParentId();
			Long worklogId = apiRequest.entityId;
			// BillingTimerUtil splits the span for the parent request into operational,
			// non-operational, weekend and holiday time. Each bucket is then turned into the
			// bean's time-spent JSON form.
			HashMap hours = BillingTimerUtil.getInstance().getHours(requestId, starttime, endtime,worklogId);
			JSONObject resultData = new JSONObject();
			JSONObject timeSplitJSON = new JSONObject();
			timeSplitJSON.put("operHours", eob.getTimeSpentJSON((Long)hours.get("operHours")));
			timeSplitJSON.put("nonOperHours", eob.getTimeSpentJSON((Long)hours.get("nonOperHours")));
			timeSplitJSON.put("weekendHours", eob.getTimeSpentJSON((Long)hours.get("weekendHours")));
			timeSplitJSON.put("holidayHours", eob.getTimeSpentJSON((Long)hours.get("holidayHours")));
			resultData.put("time_split", timeSplitJSON);
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("worklog");
			er.setData(resultData);
			return new APIResult(er);
		}
		else if (apiRequest.convenienceOperationName.equals("run_through_billrules")){
			AuthInfo info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, EntityOperation.ADD, apiRequest.navigationInfo, null, false);
			// Besides ADD authorization, the caller must be allowed to view total cost, or 4002 is
			// thrown.
			if(!isAuthorized(info, null, null, apiRequest) || !MSPBillingUtil.getInstance().isAllowedToViewTotalCost()) {
				throw new SDPAPIException(4002);
			}
			MSPWorklogBean eob = (MSPWorklogBean)apiRequest.inputData.getBeanObjectInInput();
			Long workorderId = apiRequest.navigationInfo.getParentId();
			Long worklogId = apiRequest.entityId;
			Long contractId =  null;
			// An explicit contractId in the input wins. Otherwise a new worklog uses the request's
			// contract and an existing one uses the contract on its charge.
			if(eob.has("contractId") && !eob.get("contractId").equals(JSONObject.NULL)) {
				contractId =  (Long) eob.get("contractId");	
			}
			else if(worklogId == null) {
				contractId =  MSPBillingUtil.getInstance().getContractId(workorderId);
			}
			else {
				contractId = MSPBillingUtil.getInstance().getContractIdFromChargeId(worklogId);
			}
			Long woAccId = MSPDeskUtil.getInstance().getWOAccountId(workorderId);
			Long contractAccId = MSPBillingUtil.getInstance().getAccountForContract(contractId);
			// The request's account must exist and equal the contract's account. A contract from
			// another account, or a request with no account, fails with 4001 on contractId.
			if (woAccId == null || !woAccId.equals(contractAccId)) {
				throw new SDPAPIException(4001,"contractId");
			}
			Long currentWLTechId = null;
			if(eob.has("techId") && !eob.get("techId").equals(JSONObject.NULL)) {
				currentWLTechId = (Long) eob.get("techId");
			}
			Long worklogTypeId = null;
			if(eob.has("worklogTypeId") && !eob.get("worklogTypeId").equals(JSONObject.NULL)) {
				worklogTypeId = (Long) eob.get("worklogTypeId");
			} 
			JSONObject worklogAddlJSON = null;
			if(eob.has("udf_fields") && !eob.getJSONObject("udf_fields").equals(JSONObject.NULL)) {
				worklogAddlJSON = eob.getJSONObject("udf_fields");
			}
			// Technician, worklog type and udf_fields are optional and passed as null when absent.
			// The bill rule result is returned under cost_details.
			JSONObject spBillRuleDetailsJSONObject = CriteriaBasedBillingUtil.getInstance().applyRulesAndGetSPBillRuleDetailsJSONForWLTech
					(workorderId, worklogId, currentWLTechId,worklogTypeId,worklogAddlJSON, contractId);
			JSONObject resultData = new JSONObject();
			resultData.put("cost_details", spBillRuleDetailsJSONObject);
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("worklog");
			er.setData(resultData);
			return new APIResult(er);
			
		}
		
		// Any other convenience operation is handled by WorklogHandler.
		return super.handleOperation(apiRequest);
	}
	
}
