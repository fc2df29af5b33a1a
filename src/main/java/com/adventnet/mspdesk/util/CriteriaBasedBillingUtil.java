/*
 * Picks the rates for a worklog on a contract by testing each mapped bill rule's stored criteria
 * against the worklog's technician, type and additional fields, and also manages bill rules
 * themselves. applyRulesAndGetSPBillRuleDetailsForWLTech loads the contract's rule map from
 * MSPBillingUtil and reads each rule's CRITERIA with one query per rule. It passes that criteria
 * to matches, which makes every comparison through listed; the JSON variant wraps its result. The
 * name check, copy and history methods each work on their own rows and share no state.
 */
package com.adventnet.mspdesk.util;

import static com.adventnet.mspdesk.util.AccountUtil.eq;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bill rules (BillRule rows) decide the rates of a worklog on an hourly contract. Each rule's
 * CRITERIA is a JSON object; every key it has must match the worklog: "technician" and
 * "worklog_type" list the ids that match, "udf_fields" maps a worklog additional field to the
 * value (or list of values) that match. The rules mapped to the contract, or to its plan
 * (SPBillRuleMapping), are tried in RULEORDER; the first that matches gives the rates, and when
 * none does the contract's or plan's own rates apply.
 */
public class CriteriaBasedBillingUtil {

	/**
	 * The class has no instance fields, so this one shared instance can serve every caller.
	 */
	private static final CriteriaBasedBillingUtil INSTANCE = new CriteriaBasedBillingUtil();

	public static CriteriaBasedBillingUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Values are compared by their string forms, so a criteria value 5 matches a Long 5 and the
	 * string "5" alike. A null value never matches, even when the array holds a null entry, and an
	 * empty array matches nothing.
	 */
	private static boolean listed(JSONArray values, Object value) {
		for (int i = 0; value != null && i < values.length(); i++) {
			if (String.valueOf(values.get(i)).equals(String.valueOf(value))) {
				return true;
			}
		}
		return false;
	}

	private boolean matches(String criteriaText, Long technicianId, Long worklogTypeId, JSONObject worklogUDF) {
		// A rule with no criteria, or only blanks, matches every worklog.
		if (criteriaText == null || criteriaText.trim().isEmpty()) {
			return true;
		}
		JSONObject criteria = new JSONObject(criteriaText);
		// A key that is present must hold a JSON array; any other value makes getJSONArray throw,
		// which fails the whole lookup. A null technician or type fails any rule that names that
		// key.
		if (criteria.has("technician") && !listed(criteria.getJSONArray("technician"), technicianId)) {
			return false;
		}
		if (criteria.has("worklog_type") && !listed(criteria.getJSONArray("worklog_type"), worklogTypeId)) {
			return false;
		}
		JSONObject udfCriteria = criteria.optJSONObject("udf_fields");
		if (udfCriteria != null) {
			for (Iterator<String> it = udfCriteria.keys(); it.hasNext();) {
				String key = it.next();
				// If the field is missing from the worklog, or there are no additional fields,
				// given is null, which listed rejects, so the rule fails.
				Object given = worklogUDF == null ? null : worklogUDF.opt(key);
				Object wanted = udfCriteria.get(key);
				// A single wanted value is wrapped in a one-item array:
				// {"udf_fields":{"Priority":"High"}} matches only a worklog whose Priority is
				// High, while ["High","Low"] accepts either.
				JSONArray values = wanted instanceof JSONArray ? (JSONArray) wanted : new JSONArray().put(wanted);
				if (!listed(values, given)) {
					return false;
				}
			}
		}
		return true;
	}

	/** The bill rule (with its rates) that applies to a worklog of the technician and type on the contract. */
	public SPBillRuleDetails applyRulesAndGetSPBillRuleDetailsForWLTech(Long requestId, Long worklogId, Long technicianId, Long worklogTypeId, JSONObject worklogUDF, Long contractId) throws Exception {
		AccountContractDetails details = MSPBillingUtil.getInstance().getContractCostDetails(contractId);
		// Without contract details there is neither a rule nor fallback rates.
		if (details == null) {
			return null;
		}
		// The first matching entry in the map's iteration order wins, so that order decides
		// between rules that both match.
		for (SPBillRuleDetails rule : details.getSPBillRuleDetailsMap().values()) {
			// Entries without a mapping id are never tested against criteria; the fallback is
			// whatever entry is stored under the null key.
			if (rule.getSpBrId() == null) {
				continue;
			}
			Object criteria = DBUtilities.getInstance().getResultObject("BillRule", eq("BillRule", "BILLRULEID", rule.getBillRuleId()), "CRITERIA");
			// A rule row with no CRITERIA value matches every worklog.
			if (matches(criteria == null ? null : criteria.toString(), technicianId, worklogTypeId, worklogUDF)) {
				return rule;
			}
		}
		// Null when no rule matches and no entry is stored under the null key.
		return details.getSPBillRuleDetailsMap().get(null);
	}

	/** The same as JSON: the matched mapping and rule, and its rates. */
	public JSONObject applyRulesAndGetSPBillRuleDetailsJSONForWLTech(Long requestId, Long worklogId, Long technicianId, Long worklogTypeId, JSONObject worklogUDF, Long contractId) throws Exception {
		SPBillRuleDetails rule = applyRulesAndGetSPBillRuleDetailsForWLTech(requestId, worklogId, technicianId, worklogTypeId, worklogUDF, contractId);
		JSONObject json = new JSONObject();
		if (rule == null) {
			return json;
		}
		// JSONObject.NULL keeps the key present, where putting a plain null would remove it;
		// bill_rule is likewise null whenever the entry has no bill rule id.
		json.put("sp_billrule_id", rule.getSpBrId() == null ? JSONObject.NULL : rule.getSpBrId());
		json.put("bill_rule", rule.getBillRuleId() == null ? JSONObject.NULL : new JSONObject().put("id", rule.getBillRuleId()).put("name", rule.getBillRuleName()));
		CostDetails cost = rule.getCostDetails();
		json.put("operational_hour_cost", cost.getOperationalHourCost());
		json.put("nonoperational_hour_cost", cost.getNonOperationalHourCost());
		json.put("weekend_hour_cost", cost.getWeekendHourCost());
		json.put("holiday_hour_cost", cost.getHolidayHourCost());
		json.put("fixed_hour_cost", cost.getFixedCostPerHour());
		json.put("fixed_request_cost", cost.getFixedRequestCost());
		return json;
	}

	/** No other bill rule has the name (ignoring case). */
	public boolean checkBillRuleNameAvailabilityToAddOrUpdate(String name, Long billRuleId) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("BillRule", "NAME"), name, QueryConstants.EQUAL, false);
		// On update the rule itself is excluded, so it can be saved under its current name; on
		// add, any rule with the name counts.
		if (billRuleId != null) {
			crit = crit.and(new Criteria(Column.getColumn("BillRule", "BILLRULEID"), billRuleId, QueryConstants.NOT_EQUAL));
		}
		return DBUtilities.getInstance().getTheFirstRow("BillRule", crit) == null;
	}

	/** A new bill rule with the same criteria and description under the new name. */
	public Long copyBillRule(Long billRuleId, String name) throws Exception {
		Row source = DBUtilities.getInstance().getTheFirstRow("BillRule", eq("BillRule", "BILLRULEID", billRuleId));
		if (source == null) {
			throw new IllegalArgumentException("No bill rule " + billRuleId);
		}
		Row copy = new Row("BillRule");
		// Every column except the id is copied, so the add gives the copy a new id, which is then
		// read back from the row; NAME is overwritten afterwards.
		for (String column : source.getColumns()) {
			if (!"BILLRULEID".equalsIgnoreCase(column)) {
				copy.set(column, source.get(column));
			}
		}
		copy.set("NAME", name);
		DataAccess.add(copy);
		return copy.getLong("BILLRULEID");
	}

	/**
	 * Records in the parent's history which bill rule charged the worklog: a WorkOrderHistory row
	 * for a request, an EntityHistory row for any other parent.
	 */
	public void updateBillRuleDetailsInEntityHistory(Long parentId, Long worklogId, String servicePlanName, SPBillRuleDetails rule, String operation, Long userId, String contractName, String parentEntity) throws Exception {
		JSONObject description = new JSONObject();
		description.put("worklog_id", worklogId);
		description.put("contract", contractName);
		// org.json drops a key that is put with null, so a null contract or plan name leaves that
		// key out of the description.
		description.put("serviceplan", servicePlanName);
		if (rule != null) {
			description.put("bill_rule", rule.getBillRuleName() == null ? JSONObject.NULL : rule.getBillRuleName());
			description.put("sp_billrule_id", rule.getSpBrId() == null ? JSONObject.NULL : rule.getSpBrId());
		}
		Row history;
		// Only the exact, case-sensitive value request goes to WorkOrderHistory; any other value,
		// null included, becomes an EntityHistory row under that entity name.
		if ("request".equals(parentEntity)) {
			history = new Row("WorkOrderHistory");
			history.set("WORKORDERID", parentId);
		} else {
			history = new Row("EntityHistory");
			history.set("ENTITYNAME", parentEntity);
			history.set("ENTITYID", parentId);
		}
		history.set("OPERATIONOWNERID", userId);
		history.set("OPERATION", operation);
		history.set("OPERATIONTIME", System.currentTimeMillis());
		history.set("DESCRIPTION", description.toString());
		DataAccess.add(history);
	}
}
