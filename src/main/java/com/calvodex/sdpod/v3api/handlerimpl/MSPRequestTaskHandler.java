/*
 * Customizes request task history for billing data. Diffs for worklog additional cost items drop
 * "id" and record "InternalReference" separately. Operation names for cost items are kept
 * verbatim, and any bill-rule history name is collapsed to "billrulehistory_edit". The history
 * list drops empty entries and "consumeallowance" operations. transformHistoryJson then keys its
 * display names on those exact operation names. transformHistoryDiffRow hides worklog charge
 * fields from users without total-cost permission and hides InternalReference for everyone.
 * transformOperationName must produce the names that transformHistoryJson later matches.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSPRequestTaskHandler extends RequestTaskHandler {
	public MSPRequestTaskHandler(Entity entity) {
		super(entity);
	}
    
	@Override
	protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj, DataObject childDO) throws JSONException, Exception {
		// A null partialObj, or any other child entity, goes straight to the base implementation.
		if("worklog_additional_cost_items".equals(entityObj.getName()) && partialObj != null) {
			// Removes "id" from the caller's bean itself, so the caller sees the change after this
			// returns.
			partialObj.remove("id");
			if(partialObj.has("InternalReference")) {
				Object value = partialObj.get("InternalReference");
				// Taken out before the base diff is computed and appended afterwards with an empty
				// previous value, so it always appears as the last diff entry.
				partialObj.remove("InternalReference");
				List<FieldDiff> historyDiffValues = super.getHistoryDiffValuesForChildOperation(entityObj, partialObj, childDO);
				historyDiffValues.add(new FieldDiff("InternalReference", "", value));
				return historyDiffValues;
			}
		}
		// Also reached for cost items without InternalReference, by which point "id" is already
		// removed.
		return super.getHistoryDiffValuesForChildOperation(entityObj, partialObj, childDO);
	}
	
	@Override
	protected String transformOperationName(String operationName, DataObject historyDiffDO) {
		// A substring test, so "worklog_additional_cost_items_add", "_edit" and "_delete" come
		// back unchanged and skip the base transform.
		if(operationName.contains("worklog_additional_cost_items")) {
			return operationName;
		}
		else if(operationName.contains("BillRuleHistory")) {
			// Any name containing BillRuleHistory maps to the single name that
			// transformHistoryJson recognizes; the cost-item check above takes precedence.
			return "billrulehistory_edit";
        }
		return super.transformOperationName(operationName, historyDiffDO);
	}
	
	@Override
	protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception {
		JSONArray history  = super.getHistoryJSON(dob, historyTable, hisdiff, historyDiffDO, entityId, partialFields);
		JSONArray updatedHistory = new JSONArray();
		// Builds a new array instead of editing the base one. For example [{},
		// {"operation":"add"}, {"operation":"consumeallowance"}] yields [{"operation":"add"}].
		for(int count = 0; count < history.length(); count++) {
			if(!history.getJSONObject(count).isEmpty()) {
				JSONObject historyObject = history.getJSONObject(count);
				// Entries with no "operation" key are kept.
				if(!historyObject.has("operation") || !historyObject.get("operation").equals("consumeallowance")) {
					updatedHistory.put(history.getJSONObject(count));
					}					
			}	
		}
		  return updatedHistory;		
	}
	
	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
		 // The base return value is ignored; only its in-place changes to historyJson carry
		 // through, and the same object is returned.
		 super.transformHistoryJson(historyJson, rowData);
		 // getString throws if the entry has no "operation".
		 String operation = historyJson.getString("operation");
		 if("billrulehistory_edit".equals(operation)){
			 JSONArray diff = historyJson.optJSONArray("diff");
	         // A missing diff array gives a length of 0, so the loop is skipped.
	         int diffLength = diff != null ? diff.length() : 0;
	         for (int index=0;diffLength>index;index++) {
	        	 JSONObject curDiff = diff.getJSONObject(index);
	             JSONObject field = curDiff.getJSONObject("field");
	             // Only the diff whose field name is BillRuleHistory gets a new display name;
	             // other diffs keep theirs.
	             if(field.get("name").equals("BillRuleHistory")) {
	            	 field.put("display_name", SDPAPIUtil.getI18NString("sdp.msp.billreport.details"));
	             }
	         }
	         historyJson.put("display_operation_name", SDPAPIUtil.getI18NString("msp.billrulesp.contract.details"));
		 }
		 else if("worklog_additional_cost_items_add".equals(operation)){
			 historyJson.put("display_operation_name", SDPAPIUtil.getI18NString("sdp.msp.worklog.addCost.added"));
		 }
		 else if("worklog_additional_cost_items_edit".equals(operation)){
			 historyJson.put("display_operation_name", SDPAPIUtil.getI18NString("sdp.msp.worklog.addCost.updated"));
		 }
		 else if("worklog_additional_cost_items_delete".equals(operation)){
			 historyJson.put("display_operation_name", SDPAPIUtil.getI18NString("sdp.msp.worklog.addCost.deleted"));
		 }
		 return historyJson;
	 }
	
	@Override
	protected Object transformHistoryDiffRow(Row rowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception{
		Object transformedObj = super.transformHistoryDiffRow(rowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
		// The two conditions are independent. Total_charge and Tech_charge are hidden only in
		// worklog operations and only without total-cost permission, while InternalReference is
		// hidden in every operation. For example, operation "worklog_edit" with field
		// "Tech_charge" and no permission returns null.
		if((operationName.contains("worklog") && ( "Total_charge".equals(fieldOrColumnName) || "Tech_charge".equals(fieldOrColumnName)) && ! MSPBillingUtil.getInstance().isAllowedToViewTotalCost()) || "InternalReference".equals(fieldOrColumnName)) {
			return null;
		} 
		return transformedObj; 
	}
}
