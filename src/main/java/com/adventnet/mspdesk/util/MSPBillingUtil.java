/*
 * Keeps the billing state of requests and worklogs in step with account contracts: which contract
 * each request or worklog is on, whether it is billable, the units each contract has consumed, and
 * which bill rules and rates apply. Consumption always passes through addConsumedUnits, which
 * raises CONSUMEDUNITS and writes a ContractUsage row, and removeUsage, which subtracts the
 * recorded units and deletes those rows. Contract changes, billable toggles and account moves are
 * built from these two plus the WorkorderToContract and WorklogToContract link rows. The other
 * methods read plans and settings, validate cost fields, compute bill cycles, and add history and
 * per-day worklog totals.
 */
package com.adventnet.mspdesk.util;

import static com.adventnet.mspdesk.util.AccountUtil.eq;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.AssociateContractForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.MSPBillingUtilStub;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.MSPWorklogBean;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Billing of the MSP layer: account contracts (AccountContract) on service plans (ServicePlan),
 * the contract of each request (WorkorderToContract) and worklog (WorklogToContract), billable
 * and billed marks, the units a contract has consumed (AccountContract.CONSUMEDUNITS, one
 * ContractUsage row per charge) against its allowance, bill rules, bill cycles and history rows.
 * <p>
 * Units: a "Charge Per Hour" plan counts hours (a billable worklog of 90 minutes consumes 1.5), a
 * "Charge Per Incident" plan counts requests. The allowance of a contract is ALLOWANCE plus the
 * units its top-ups added (TOPUPUNITS).
 */
public class MSPBillingUtil extends MSPBillingUtilStub {

	private static final Logger LOGGER = Logger.getLogger(MSPBillingUtil.class.getName());

	/** Ids of the BillingStatus rows. */
	public static final Long NOT_BILLED = 1L;
	public static final Long BILLED = 2L;

	private static final String CHARGE_PER_HOUR = "Charge Per Hour";
	private static final String CHARGE_PER_INCIDENT = "Charge Per Incident";
	private static final String FIXED_CHARGE = "Fixed Charge";
	/**
	 * 3,600,000 milliseconds, held as a double so that division keeps fractions: 5,400,000 ms
	 * gives 1.5 hours.
	 */
	private static final double MS_PER_HOUR = 60 * 60 * 1000.0;
	/**
	 * API names of the six rate fields, in the order that validation and response trimming check
	 * them.
	 */
	private static final String[] COST_FIELDS = {"operational_hour_cost", "nonoperational_hour_cost", "weekend_hour_cost", "holiday_hour_cost", "fixed_hour_cost", "fixed_request_cost"};

	/**
	 * Created eagerly at class load; the class has no instance fields, so one instance is shared.
	 */
	private static final MSPBillingUtil INSTANCE = new MSPBillingUtil();

	public static MSPBillingUtil getInstance() {
		return INSTANCE;
	}

	// ---------------------------------------------------------------- reading rows and values

	private static Row firstRow(String table, Criteria criteria) throws Exception {
		// Null when no row matches; the single-row lookups below rely on that.
		return DBUtilities.getInstance().getTheFirstRow(table, criteria);
	}

	private static List<Row> rows(String table, Criteria criteria) throws Exception {
		List<Row> out = new ArrayList<>();
		// Copies the matching rows into a list so callers can sort them or pass them to
		// removeUsage.
		for (Iterator<Row> it = DataAccess.get(table, criteria).getRows(table); it.hasNext();) {
			out.add(it.next());
		}
		return out;
	}

	private static double dbl(Object value) {
		// Null counts as 0, numbers convert directly, and anything else is parsed from its trimmed
		// text; text that is not a number throws NumberFormatException.
		return value == null ? 0 : value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
	}

	private static long lng(Object value) {
		// Same rules as dbl for whole numbers; a fractional text such as "1.5" throws.
		return value == null ? 0 : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
	}

	private static Long longOrNull(Object value) {
		// Unlike lng, keeps a missing value apart from 0.
		return value == null ? null : lng(value);
	}

	private static boolean bool(Object value) {
		// A Boolean is used as it is; any other value is true only when its text reads "true",
		// ignoring case; null is false.
		return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
	}

	private Row contractRow(Long contractId) throws Exception {
		// A null id gives null without a query.
		return contractId == null ? null : firstRow("AccountContract", eq("AccountContract", "CONTRACTID", contractId));
	}

	/**
	 * The rates of a plan, contract or bill rule row. Without differential pricing an hour costs
	 * the fixed hour cost whatever kind of hour it is.
	 */
	private static CostDetails costDetails(Row row, boolean diffPricing) {
		// Example: FIXEDHOURCOST 40 without differential pricing gives 40 for operational,
		// non-operational, weekend and holiday hours alike, plus the fixed request cost.
		double fixedHour = dbl(row.get("FIXEDHOURCOST"));
		if (!diffPricing) {
			return new CostDetails(fixedHour, fixedHour, fixedHour, fixedHour, fixedHour, dbl(row.get("FIXEDREQUESTCOST")));
		}
		return new CostDetails(dbl(row.get("OPERATIONALHOURCOST")), dbl(row.get("NONOPERATIONALHOURCOST")), dbl(row.get("WEEKENDHOURCOST")),
				dbl(row.get("HOLIDAYHOURCOST")), fixedHour, dbl(row.get("FIXEDREQUESTCOST")));
	}

	/** Inserts a new row (one made here), else writes the changes of a row read from the database. */
	private static void save(Row row, boolean isNew) throws Exception {
		// Callers pass isNew as whether their lookup found no row.
		if (isNew) {
			DataAccess.add(row);
		} else {
			DataAccess.update(row);
		}
	}

	// ---------------------------------------------------------------- plans and contracts

	/** "Charge Per Incident" and "Fixed Charge" plans bill by request, not by worklog time. */
	public static boolean isIncidentBasedServicePlan(String planType) {
		// A null plan type matches neither, so it counts as time-based.
		return CHARGE_PER_INCIDENT.equals(planType) || FIXED_CHARGE.equals(planType);
	}

	public ServicePlanDetails getServicePlan(Long servicePlanId) throws Exception {
		Row sp = servicePlanId == null ? null : firstRow("ServicePlan", eq("ServicePlan", "SERVICEPLANID", servicePlanId));
		// The plan row's DIFFERENTIALPRICING flag decides which rates costDetails reads.
		return sp == null ? null : servicePlanDetails(sp, costDetails(sp, bool(sp.get("DIFFERENTIALPRICING"))));
	}

	private ServicePlanDetails servicePlanDetails(Row sp, CostDetails costs) {
		// Missing boolean columns read as false through bool; a missing BILLINGMODEID reads as 0.
		return new ServicePlanDetails(sp.getLong("SERVICEPLANID"), sp.getString("PLANNAME"), sp.getString("PLANTYPE"), sp.getString("BILLCYCLE"),
				lng(sp.get("BILLINGMODEID")), bool(sp.get("BLOCKREQUEST")), bool(sp.get("DIFFERENTIALPRICING")), bool(sp.get("ALLOWADDCHARGES")),
				bool(sp.get("ALLOWTIMEMODIFY")), bool(sp.get("DEDUCTONLYOPERHOURS")), sp.getLong("BASEALLOWANCE"), costs);
	}

	/** The contract's plan; a contract that overrides its plan's cost brings its own rates. */
	public ServicePlanDetails getServicePlanForContract(Long contractId) throws Exception {
		Row contract = contractRow(contractId);
		if (contract == null) {
			return null;
		}
		Row sp = firstRow("ServicePlan", eq("ServicePlan", "SERVICEPLANID", contract.get("SERVICEPLANID")));
		if (sp == null) {
			return null;
		}
		// With OVERRIDESPCOST the rates come from the contract row, but differential pricing is
		// still the plan's flag.
		return servicePlanDetails(sp, costDetails(bool(contract.get("OVERRIDESPCOST")) ? contract : sp, bool(sp.get("DIFFERENTIALPRICING"))));
	}

	public Long getServicePlanIdFromContId(Long contractId) throws Exception {
		Row contract = contractRow(contractId);
		return contract == null ? null : contract.getLong("SERVICEPLANID");
	}

	public String getPlanType(Long contractId) throws Exception {
		// Goes through the contract's plan id; an unknown contract or plan gives null.
		ServicePlanDetails sp = getServicePlan(getServicePlanIdFromContId(contractId));
		return sp == null ? null : sp.getPlanType();
	}

	public Long getAccountForContract(Long contractId) throws Exception {
		Row contract = contractRow(contractId);
		return contract == null ? null : contract.getLong("ACCOUNTID");
	}

	public Long getAccountIdFromContId(Long contractId) throws Exception {
		return getAccountForContract(contractId);
	}

	public String getContractNameFromContractId(Long contractId) throws Exception {
		Row contract = contractRow(contractId);
		return contract == null ? null : contract.getString("CONTRACTNAME");
	}

	public String getContractCurrency(Long contractId) throws Exception {
		Row contract = contractRow(contractId);
		String currency = contract == null ? null : contract.getString("CURRENCY");
		// A missing contract or currency falls back to the service desk's default currency.
		return currency != null ? currency : ServiceDeskUtil.getInstance().getDefaultCurrency();
	}

	/**
	 * A contract is active from its start date to its expiry date, both inclusive; a contract
	 * terminated early (made inactive with a closed date before its expiry) ends on its closed date.
	 */
	public boolean isActiveContract(Long contractId) throws Exception {
		Row contract = contractRow(contractId);
		if (contract == null) {
			return false;
		}
		long now = System.currentTimeMillis();
		Long start = contract.getLong("STARTDATE");
		Long end = contract.getLong("EXPIRYDATE");
		Long closed = contract.getLong("CLOSEDDATE");
		// Example: start 100, expiry 500, inactive with closed date 300 gives an end of 300, so at
		// time 400 the contract is not active; a closed date after the expiry leaves the expiry in
		// force.
		if (Boolean.FALSE.equals(contract.getBoolean("ISACTIVECONTRACT")) && closed != null && (end == null || closed < end)) {
			end = closed;
		}
		// A missing start or end leaves that side open; both bounds are inclusive.
		return (start == null || start <= now) && (end == null || now <= end);
	}

	/** The contract belongs to the account and is active. */
	public boolean isValidContract(Long accountId, Long contractId) throws Exception {
		// A null account is refused before the contract is read.
		return accountId != null && accountId.equals(getAccountForContract(contractId)) && isActiveContract(contractId);
	}

	public boolean validateReqContractForAPI(Long woId, Long accountId, Long contractId) throws Exception {
		// Only the account and contract are checked here; the request id plays no part.
		return isValidContract(accountId, contractId);
	}

	/** The active contract of the account with the given name, or null. */
	public Long getActiveContractId(Long accountId, String contractName) throws Exception {
		// The false flag makes the name match ignore case; the first active contract in database
		// order is returned.
		Criteria crit = eq("AccountContract", "ACCOUNTID", accountId)
				.and(new Criteria(Column.getColumn("AccountContract", "CONTRACTNAME"), contractName, QueryConstants.EQUAL, false));
		for (Row contract : rows("AccountContract", crit)) {
			if (isActiveContract(contract.getLong("CONTRACTID"))) {
				return contract.getLong("CONTRACTID");
			}
		}
		return null;
	}

	/**
	 * Contracts of the account with the same name (ignoring case) whose period overlaps the given
	 * one, leaving out the contract being updated.
	 */
	public DataObject getContractDOContainsContractName(Long accountId, String contractName, Long startDate, Long endDate, Long contractId) throws Exception {
		Criteria crit = eq("AccountContract", "ACCOUNTID", accountId)
				.and(new Criteria(Column.getColumn("AccountContract", "CONTRACTNAME"), contractName, QueryConstants.EQUAL, false));
		// Two periods overlap when each starts on or before the other ends (start <= given end and
		// expiry >= given start). Example: a given 10..20 matches a contract 15..30 but not one of
		// 21..30. A null bound drops its half of the test.
		if (endDate != null) {
			crit = crit.and(new Criteria(Column.getColumn("AccountContract", "STARTDATE"), endDate, QueryConstants.LESS_EQUAL));
		}
		if (startDate != null) {
			crit = crit.and(new Criteria(Column.getColumn("AccountContract", "EXPIRYDATE"), startDate, QueryConstants.GREATER_EQUAL));
		}
		if (contractId != null) {
			crit = crit.and(new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, QueryConstants.NOT_EQUAL));
		}
		return DataAccess.get("AccountContract", crit);
	}

	/** The start of the day of the given time, in the given time zone (the server's when null). */
	public Long getContractStartLong(TimeZone timeZone, Long startDate) throws Exception {
		if (startDate == null) {
			return null;
		}
		// Example: 15:30 local time becomes 00:00:00.000 of the same day in that zone; the same
		// instant can fall on a different day in another zone.
		Calendar cal = Calendar.getInstance(timeZone != null ? timeZone : TimeZone.getDefault());
		cal.setTimeInMillis(startDate);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	public boolean contractHasAttachment(Long contractId, boolean showRestricted) throws Exception {
		for (Row att : rows("AccountContractAttachments", eq("AccountContractAttachments", "CONTRACTID", contractId))) {
			// True on the first attachment that may be shown; restricted attachments count only
			// when showRestricted is set.
			if (showRestricted || !bool(att.get("ISRESTRICTED"))) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- default contract

	public DataObject getDefaultContDO(Long accountId) throws Exception {
		return DataAccess.get("AccountToDefaultContract", eq("AccountToDefaultContract", "ACCOUNTID", accountId));
	}

	public Long getDefaultContId(Long accountId) throws Exception {
		// Null when the account has no default contract.
		return longOrNull(DBUtilities.getInstance().getResultObject("AccountToDefaultContract", eq("AccountToDefaultContract", "ACCOUNTID", accountId), "CONTRACTID"));
	}

	public Boolean isDefaultContract(Long contractId) throws Exception {
		// Any account whose default points to the contract makes it a default.
		return firstRow("AccountToDefaultContract", eq("AccountToDefaultContract", "CONTRACTID", contractId)) != null;
	}

	// ---------------------------------------------------------------- allowance and consumed units

	/** ALLOWANCE (the plan's base allowance when the contract has none) plus the top-up units. */
	private double totalAllowance(Row contract) throws Exception {
		Object allowance = contract.get("ALLOWANCE");
		if (allowance == null) {
			ServicePlanDetails sp = getServicePlan(contract.getLong("SERVICEPLANID"));
			allowance = sp == null ? null : sp.getBaseAllowance();
		}
		// Example: ALLOWANCE null, plan base allowance 10 and TOPUPUNITS 5 give 15; a missing base
		// allowance counts as 0.
		return dbl(allowance) + dbl(contract.get("TOPUPUNITS"));
	}

	public double getRemainingAllowance(Long contractId, Long servicePlanId) throws Exception {
		Row contract = contractRow(contractId);
		// An unknown contract gives 0; usage beyond the allowance gives a negative number, for
		// example 15 total and 17 consumed gives -2.
		return contract == null ? 0 : totalAllowance(contract) - dbl(contract.get("CONSUMEDUNITS"));
	}

	/**
	 * Puts the contract's consumed units, total and remaining allowance, whether further usage is
	 * blocked, and its plan's type and billing mode into the contract's JSON.
	 */
	public void fillAllowanceAndServicePlanDetails(EntityBeanObject entityJson) throws Exception {
		// optLong gives 0 when the JSON has no id, which matches no contract, so the JSON is left
		// as it was.
		Long contractId = entityJson.optLong("id");
		Row contract = contractRow(contractId);
		if (contract == null) {
			return;
		}
		double consumed = dbl(contract.get("CONSUMEDUNITS"));
		double total = totalAllowance(contract);
		entityJson.put("consumed_units", consumed);
		entityJson.put("total_allowance", total);
		entityJson.put("remaining_allowance", total - consumed);
		ServicePlanDetails sp = getServicePlanForContract(contractId);
		if (sp != null) {
			// Blocked only when the plan blocks requests and nothing remains: 15 total with 15
			// consumed is blocked, while 15 total with 14.5 consumed is not.
			entityJson.put("block_further_usage", sp.getBlockRequest() && total - consumed <= 0);
			// An existing serviceplan object is updated in place, so fields it already holds are
			// kept.
			JSONObject spJson = entityJson.optJSONObject("serviceplan");
			if (spJson == null) {
				spJson = new JSONObject();
			}
			spJson.put("id", sp.getServicePlanId());
			spJson.put("name", sp.getServicePlanName());
			spJson.put("plan_type", sp.getPlanType());
			spJson.put("billingmode", new JSONObject().put("id", sp.getBillingMode()));
			spJson.put("block_request", sp.getBlockRequest());
			entityJson.put("serviceplan", spJson);
		}
	}

	/**
	 * Adds (or, with negative figures, takes back) units to the contract: request units on a
	 * "Charge Per Incident" plan, time in milliseconds (counted in hours) on a "Charge Per Hour"
	 * plan. Each change is also kept as a ContractUsage row of the request and charge.
	 */
	public void addConsumedUnits(Long contractId, Long requestUnits, Long timeInMillis, Long woId, Long chargeId) throws Exception {
		Row contract = contractRow(contractId);
		if (contract == null) {
			return;
		}
		String planType = getPlanType(contractId);
		// Example: 5,400,000 ms on an hourly plan adds 1.5; on any other plan requestUnits is
		// taken, so worklog time passed for a per-incident contract adds nothing. Null figures
		// count as 0.
		double units = CHARGE_PER_HOUR.equals(planType) ? lng(timeInMillis) / MS_PER_HOUR : lng(requestUnits);
		// Zero units write neither the contract nor a usage row, so no empty usage row is stored.
		if (units == 0) {
			return;
		}
		contract.set("CONSUMEDUNITS", dbl(contract.get("CONSUMEDUNITS")) + units);
		// The contract change and the usage row go into one data object and one update call, so
		// the total and its record are stored together.
		DataObject dobj = DataAccess.constructDataObject();
		dobj.updateRow(contract);
		Row usage = new Row("ContractUsage");
		usage.set("CONTRACTID", contractId);
		usage.set("WORKORDERID", woId);
		// A null CHARGEID marks units counted for the request itself; REOPEN removal and
		// associateContract select on it.
		usage.set("CHARGEID", chargeId);
		usage.set("UNITS", units);
		usage.set("USAGETIME", System.currentTimeMillis());
		dobj.addRow(usage);
		DataAccess.update(dobj);
	}

	/** Takes back the units of the given ContractUsage rows from their contracts and deletes the rows. */
	private void removeUsage(List<Row> usages) throws Exception {
		// Units are summed per contract first, so each contract is read and written once however
		// many usage rows it has.
		HashMap<Long, Double> perContract = new HashMap<>();
		for (Row usage : usages) {
			// Example: rows of 1.5 and 2 on contract 7 become 3.5, taken from its CONSUMEDUNITS.
			perContract.merge(usage.getLong("CONTRACTID"), dbl(usage.get("UNITS")), Double::sum);
		}
		DataObject dobj = DataAccess.constructDataObject();
		for (Long contractId : perContract.keySet()) {
			Row contract = contractRow(contractId);
			// Usage rows of a contract that no longer exists are still deleted below.
			if (contract != null) {
				contract.set("CONSUMEDUNITS", dbl(contract.get("CONSUMEDUNITS")) - perContract.get(contractId));
				dobj.updateRow(contract);
			}
		}
		// Totals are written first; the usage rows are then deleted one by one.
		DataAccess.update(dobj);
		for (Row usage : usages) {
			DataAccess.delete(usage);
		}
	}

	private List<Row> usageOfCharge(Long chargeId) throws Exception {
		// A null id gives an empty list, so removeUsage then changes nothing.
		return chargeId == null ? new ArrayList<>() : rows("ContractUsage", eq("ContractUsage", "CHARGEID", chargeId));
	}

	/**
	 * A reopened request gives back the units counted for the request itself; a deleted one gives
	 * back those and the units of its worklogs.
	 */
	public void removeConsumedUnitsForRequest(Long woId, ActionOnWorkOrder action) throws Exception {
		Criteria crit = eq("ContractUsage", "WORKORDERID", woId);
		// REOPEN keeps the worklog units (rows with a charge id); any other action, such as
		// DELETE, removes every usage row of the request.
		if (action == ActionOnWorkOrder.REOPEN) {
			crit = crit.and(eq("ContractUsage", "CHARGEID", null));
		}
		removeUsage(rows("ContractUsage", crit));
	}

	/**
	 * Counts a billable worklog on a "Charge Per Hour" contract against the contract (add) or
	 * takes it back (remove). The hours are the worklog's billable time, or its operational time
	 * alone when the plan deducts only operational hours.
	 */
	public void addOrRemoveWorklogConsumedUnits(MSPWorklogBean worklogBean, boolean add, Long entityId, String module) throws Exception {
		if (worklogBean == null) {
			return;
		}
		Long worklogId = worklogBean.getId();
		// Removal goes by the worklog's usage rows alone, whatever its current contract, billable
		// mark or plan, so it undoes whatever was counted.
		if (!add) {
			removeUsage(usageOfCharge(worklogId));
			return;
		}
		Long contractId = worklogBean.getContractID();
		// Worklogs without a contract, and those whose billable mark is not exactly TRUE, count
		// nothing.
		if (contractId == null || !Boolean.TRUE.equals(worklogBean.isBillable())) {
			return;
		}
		ServicePlanDetails sp = getServicePlanForContract(contractId);
		if (sp == null || !CHARGE_PER_HOUR.equals(sp.getPlanType())) {
			return;
		}
		Long time = null;
		// Precedence: operational time when the plan deducts only operational hours, otherwise the
		// given billable_time; in either case the whole time spent is used when the chosen value
		// is null.
		if (sp.getDeductOnlyOperHours()) {
			time = worklogBean.getOperationalTimeInMilliSec();
		} else if (worklogBean.has("billable_time") && !worklogBean.isNull("billable_time")) {
			time = worklogBean.getBillableTime();
		}
		if (time == null) {
			time = worklogBean.getTimeSpentMilliSec();
		}
		// A task worklog's usage is stored with no request id, so removal by WORKORDERID does not
		// reach it; it leaves only through its charge id.
		addConsumedUnits(contractId, 0L, time, "task".equals(module) ? null : entityId, worklogId);
	}

	// ---------------------------------------------------------------- requests and their contract

	/** The request's contract, 0 when it has none. */
	public Long getContractId(Long woId) throws Exception {
		// A null woId or no link row gives 0, so callers compare with 0L rather than null.
		Object contractId = woId == null ? null : DBUtilities.getInstance().getResultObject("WorkorderToContract", eq("WorkorderToContract", "WORKORDERID", woId), "CONTRACTID");
		return contractId == null ? 0L : lng(contractId);
	}

	public boolean isRequestInContract(Long woId) throws Exception {
		return getContractId(woId) != 0L;
	}

	public boolean isIncidentBasedRequest(Long woId) throws Exception {
		// With no contract the plan type is null, and the request is not incident-based.
		return isIncidentBasedServicePlan(getPlanType(getContractId(woId)));
	}

	/** A request is billable unless it was marked non-billable. */
	public boolean isBillable(Long woId) throws Exception {
		Row row = woId == null ? null : firstRow("WorkorderToContract", eq("WorkorderToContract", "WORKORDERID", woId));
		// No link row, or an empty flag, counts as billable.
		return row == null || row.get("ISBILLABLE") == null || bool(row.get("ISBILLABLE"));
	}

	public Long getWorkOrderBillingStatus(Long woId) throws Exception {
		Object status = DBUtilities.getInstance().getResultObject("WorkorderToContract", eq("WorkorderToContract", "WORKORDERID", woId), "BILLINGSTATUS");
		// A missing row or status reads as NOT_BILLED.
		return status == null ? NOT_BILLED : Long.valueOf(lng(status));
	}

	/** The contract of a worklog (charge), or null. */
	public Long getContractIdFromChargeId(Long chargeId) throws Exception {
		return chargeId == null ? null
				: longOrNull(DBUtilities.getInstance().getResultObject("WorklogToContract", eq("WorklogToContract", "CHARGEID", chargeId), "CONTRACTID"));
	}

	/** Sets a column of the request's WorkorderToContract row, adding the row when there is none. */
	private void setRequestContractColumn(Long woId, String column, Object value) throws Exception {
		Row row = firstRow("WorkorderToContract", eq("WorkorderToContract", "WORKORDERID", woId));
		boolean isNew = row == null;
		// A new link row starts not billed and billable, then the given column overrides one of
		// those defaults; its CONTRACTID stays unset unless that is the column being set.
		if (isNew) {
			row = new Row("WorkorderToContract");
			row.set("WORKORDERID", woId);
			row.set("BILLINGSTATUS", NOT_BILLED);
			row.set("ISBILLABLE", true);
		}
		row.set(column, value);
		save(row, isNew);
	}

	/** The worklogs (ChargesTable rows) of a request; task worklogs only when asked for. */
	public SelectQueryImpl getQueryForWorkLogsOfWorkOrder(Long woId, boolean includeTaskWorklogs) throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ChargesTable"));
		// The inner join keeps only charges linked to a request.
		sq.addJoin(new Join("ChargesTable", "WorkOrderToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("ChargesTable", "*"));
		Criteria crit = eq("WorkOrderToCharge", "WORKORDERID", woId);
		if (!includeTaskWorklogs) {
			// A left join with a null TaskToCharge id keeps only charges not linked to a task.
			sq.addJoin(new Join("ChargesTable", "TaskToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.LEFT_JOIN));
			crit = crit.and(eq("TaskToCharge", "CHARGEID", null));
		}
		sq.setCriteria(crit);
		return sq;
	}

	/** The request's worklogs with their charges, billable marks and contracts. */
	public DataObject getRequestChargesDO(Long woId, boolean includeTaskWorklogs) throws Exception {
		SelectQueryImpl sq = getQueryForWorkLogsOfWorkOrder(woId, includeTaskWorklogs);
		sq.addSelectColumn(Column.getColumn("WorkOrderToCharge", "*"));
		for (String table : new String[]{"WorkLogCharges", "NoBillRequestCharges"}) {
			// Both tables key the charge as REQUESTCHARGEID; left joins keep worklogs that have no
			// row in them.
			sq.addJoin(new Join("ChargesTable", table, new String[]{"CHARGEID"}, new String[]{"REQUESTCHARGEID"}, Join.LEFT_JOIN));
			sq.addSelectColumn(Column.getColumn(table, "*"));
		}
		sq.addJoin(new Join("ChargesTable", "WorklogToContract", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("WorklogToContract", "*"));
		return DataAccess.get(sq);
	}

	private List<Long> chargeIds(DataObject chargesDO) throws Exception {
		List<Long> ids = new ArrayList<>();
		// Prefers ChargesTable rows; a data object holding only WorkOrderToCharge rows is read
		// from there, and null gives an empty list.
		if (chargesDO != null && chargesDO.containsTable("ChargesTable")) {
			for (Iterator<Row> it = chargesDO.getRows("ChargesTable"); it.hasNext();) {
				ids.add(it.next().getLong("CHARGEID"));
			}
		} else if (chargesDO != null && chargesDO.containsTable("WorkOrderToCharge")) {
			for (Iterator<Row> it = chargesDO.getRows("WorkOrderToCharge"); it.hasNext();) {
				ids.add(it.next().getLong("CHARGEID"));
			}
		}
		return ids;
	}

	private boolean isBillableWorklog(Long chargeId) throws Exception {
		Object billable = DBUtilities.getInstance().getResultObject("NoBillRequestCharges", eq("NoBillRequestCharges", "REQUESTCHARGEID", chargeId), "ISBILLABLEWORKLOG");
		// No row or a null flag counts as billable, the same rule isBillable uses for requests.
		return billable == null || bool(billable);
	}

	/** Billable time of a stored worklog: its WorkLogCharges time, else its whole time spent. */
	private long billableTimeOfCharge(Long chargeId) throws Exception {
		// Example: a worklog of 2 hours whose WorkLogCharges time is 1.5 hours gives 1.5 hours in
		// ms; without that row it gives 2 hours.
		Object time = DBUtilities.getInstance().getResultObject("WorkLogCharges", eq("WorkLogCharges", "REQUESTCHARGEID", chargeId), "TIMESPENT");
		if (time == null) {
			time = DBUtilities.getInstance().getResultObject("ChargesTable", eq("ChargesTable", "CHARGEID", chargeId), "TIMESPENT");
		}
		return lng(time);
	}

	private void setWorklogBillable(Long chargeId, boolean billable) throws Exception {
		Row row = firstRow("NoBillRequestCharges", eq("NoBillRequestCharges", "REQUESTCHARGEID", chargeId));
		boolean isNew = row == null;
		if (isNew) {
			row = new Row("NoBillRequestCharges");
			row.set("REQUESTCHARGEID", chargeId);
		}
		row.set("ISBILLABLEWORKLOG", billable);
		save(row, isNew);
	}

	/**
	 * Moves the given worklogs to the contract of the form: their units leave their old contract
	 * and, when billable on a "Charge Per Hour" contract, count against the new one. With
	 * "mark existing worklogs non-billable" on, they become non-billable first.
	 */
	public void changeContractForWorklogs(Long oldContractId, AssociateContractForm form, Long woId, DataObject chargesDO, boolean isAPI) throws Exception {
		// The form carries the id as text; a non-numeric value throws NumberFormatException before
		// anything changes.
		Long newContractId = Long.valueOf(form.getContractId());
		boolean markNonBillable = "on".equals(form.getNonBillable());
		String planType = getPlanType(newContractId);
		for (Long chargeId : chargeIds(chargesDO)) {
			// Old units leave first, whatever contract they were counted on, so they are not
			// counted alongside the new ones.
			removeUsage(usageOfCharge(chargeId));
			Row link = firstRow("WorklogToContract", eq("WorklogToContract", "CHARGEID", chargeId));
			boolean isNew = link == null;
			if (isNew) {
				link = new Row("WorklogToContract");
				link.set("CHARGEID", chargeId);
			}
			link.set("CONTRACTID", newContractId);
			save(link, isNew);
			// Marking non-billable wins; otherwise, on a per-request plan the worklog copies the
			// request's billable flag, and on an hourly plan it keeps its own flag.
			if (markNonBillable) {
				setWorklogBillable(chargeId, false);
			} else if (isIncidentBasedServicePlan(planType)) {
				setWorklogBillable(chargeId, isBillable(woId));
			}
			// Only billable worklogs on an hourly contract consume units, measured by
			// billableTimeOfCharge.
			if (CHARGE_PER_HOUR.equals(planType) && isBillableWorklog(chargeId)) {
				addConsumedUnits(newContractId, 0L, billableTimeOfCharge(chargeId), woId, chargeId);
			}
		}
	}

	/**
	 * Puts the request on the form's contract: units counted for the request move with it, the
	 * request may be marked non-billable, its worklogs are converted when asked, and a history
	 * row records the change.
	 */
	public void associateContract(Long woId, AssociateContractForm form, DataObject chargesDO, boolean isAPI) throws Exception {
		Long newContractId = Long.valueOf(form.getContractId());
		// Read before the link row changes, so the history and the move of usage know the previous
		// contract (0 when none).
		Long oldContractId = getContractId(woId);
		setRequestContractColumn(woId, "CONTRACTID", newContractId);
		if ("on".equals(form.getMarkRequestAsNonBillable())) {
			setRequestContractColumn(woId, "ISBILLABLE", false);
		}
		// Request-level usage moves only when the contract really changes; staying on the same
		// contract keeps its units.
		if (!newContractId.equals(oldContractId)) {
			List<Row> requestUsage = rows("ContractUsage", eq("ContractUsage", "WORKORDERID", woId).and(eq("ContractUsage", "CHARGEID", null)));
			double units = 0;
			for (Row usage : requestUsage) {
				units += dbl(usage.get("UNITS"));
			}
			removeUsage(requestUsage);
			// Units are counted again only on a per-incident plan and for a billable request, and
			// the (long) cast cuts fractions; on any other plan the units are dropped.
			if (units > 0 && CHARGE_PER_INCIDENT.equals(getPlanType(newContractId)) && isBillable(woId)) {
				addConsumedUnits(newContractId, (long) units, 0L, woId, null);
			}
		}
		// Worklogs are converted after the request's flags are set, so the isBillable check inside
		// sees the new flag.
		if ("on".equals(form.getConvertWorklogs())) {
			changeContractForWorklogs(oldContractId, form, woId, chargesDO, isAPI);
		}
		DataObject history = DataAccess.constructDataObject();
		addHistory(woId, ServiceDeskUtil.getInstance().getUserId(), history, null, "ASSOCIATECONTRACT");
		// The history row was just added to this empty data object, so getRow finds it; the same
		// holds for the diff row below.
		Row historyRow = history.getRow("WorkOrderHistory");
		createWOHistoryDiffRow(history, historyRow.get("HISTORYID"), "CONTRACTID", String.valueOf(newContractId));
		// 0 means no previous contract and is stored as a null previous value.
		history.getRow("WorkOrderHistoryDiff").set("PREV_VALUE", oldContractId == 0L ? null : String.valueOf(oldContractId));
		DataAccess.add(history);
	}

	/** A request whose contract was changed through the API: the same steps as associating it. */
	public void handleContractForV3API(MSPWorkOrder newBean, MSPWorkOrder oldBean) throws Exception {
		Long woId = newBean.getWorkOrderID();
		Long contractId = newBean.getAccountcontractID();
		if (woId == null || contractId == null) {
			return;
		}
		String planType = getPlanType(contractId);
		AssociateContractForm form = new AssociateContractForm();
		form.setContractId(String.valueOf(contractId));
		// Each API flag passes through setParamValueOn with the new plan type before it turns its
		// form option on.
		if (setParamValueOn(newBean.optBoolean("convertworklogs"), "convertworklogs", planType)) {
			form.setConvertWorklogs("on");
		}
		if (setParamValueOn(newBean.optBoolean("markexistingworklogsnonbillable"), "markexistingworklogsnonbillable", planType)) {
			form.setNonBillable("on");
		}
		if (setParamValueOn(newBean.optBoolean("markrequestasnonbillable"), "markrequestasnonbillable", planType)) {
			form.setMarkRequestAsNonBillable("on");
		}
		// Task worklogs are included only while the setting allows task worklog billing at all.
		associateContract(woId, form, getRequestChargesDO(woId, canAllowTaskWorklogBilling(null, null)), true);
	}

	/**
	 * A request moved to another account leaves its contract: it takes the new account's default
	 * contract when that one is active, otherwise it has no contract and its units are given back.
	 */
	public void handleRequestContractForAccountChange(Long woId, Long oldAccountId, Long newAccountId, DataObject woDO) throws Exception {
		Long oldContractId = getContractId(woId);
		Long newContractId = newAccountId == null ? null : getDefaultContId(newAccountId);
		// An active default contract of the new account replaces the old contract through
		// associateContract, with worklogs converted; if it is the same contract, nothing changes.
		if (newContractId != null && isActiveContract(newContractId)) {
			if (!newContractId.equals(oldContractId)) {
				AssociateContractForm form = new AssociateContractForm();
				form.setContractId(String.valueOf(newContractId));
				form.setConvertWorklogs("on");
				associateContract(woId, form, getRequestChargesDO(woId, true), true);
			}
			return;
		}
		// A request with no contract needs no cleanup.
		if (oldContractId == 0L) {
			return;
		}
		// DELETE gives back both request and worklog units before the links are removed.
		removeConsumedUnitsForRequest(woId, ActionOnWorkOrder.DELETE);
		for (Long chargeId : chargeIds(getRequestChargesDO(woId, true))) {
			DataAccess.delete(eq("WorklogToContract", "CHARGEID", chargeId));
		}
		// With the link row gone, getContractId returns 0 for the request.
		DataAccess.delete(eq("WorkorderToContract", "WORKORDERID", woId));
	}

	/** Worklogs of a child request, merged into its parent, that are not on the parent's contract. */
	public List<Long> handleWLConversionUnderMergeRequests(Long parentWoId, Long childWoId) throws Exception {
		List<Long> toConvert = new ArrayList<>();
		Long parentContractId = getContractId(parentWoId);
		// A parent without a contract asks for no conversion.
		if (parentContractId == 0L) {
			return toConvert;
		}
		for (Long chargeId : chargeIds(getRequestChargesDO(childWoId, canAllowTaskWorklogBilling(null, null)))) {
			// Worklogs with no contract link (null) are also listed.
			if (!parentContractId.equals(getContractIdFromChargeId(chargeId))) {
				toConvert.add(chargeId);
			}
		}
		return toConvert;
	}

	/** Marks the request billable; on a plan billed by request, its worklogs follow. */
	public void markRequestBillable(Long woId, String planType) throws Exception {
		setRequestContractColumn(woId, "ISBILLABLE", true);
		// On an hourly plan the worklogs keep their own flags.
		if (isIncidentBasedServicePlan(planType)) {
			for (Long chargeId : chargeIds(getRequestChargesDO(woId, true))) {
				setWorklogBillable(chargeId, true);
			}
		}
	}

	/**
	 * Marks the request non-billable. Its worklogs follow on a plan billed by request, and on an
	 * hourly plan when asked to: they become non-billable and their hours are given back.
	 */
	public void markRequestNonBillable(Long woId, String planType, boolean unBillOldWorklogs) throws Exception {
		setRequestContractColumn(woId, "ISBILLABLE", false);
		if (isIncidentBasedServicePlan(planType) || unBillOldWorklogs) {
			for (Long chargeId : chargeIds(getRequestChargesDO(woId, true))) {
				setWorklogBillable(chargeId, false);
				// Their worklog units go back as well; units counted for the request itself stay
				// in ContractUsage.
				removeUsage(usageOfCharge(chargeId));
			}
		}
	}

	/** The API changed the request's billable flag: the request and its worklogs follow. */
	public void handleBillabilityChange(MSPWorkOrder oldBean, MSPWorkOrder newBean) throws Exception {
		Boolean newBillable = newBean.getIsBillableRequest();
		// A null or unchanged flag does nothing.
		if (newBillable == null || newBillable.equals(oldBean.getIsBillableRequest())) {
			return;
		}
		Long woId = newBean.getWorkOrderID();
		Long contractId = getContractId(woId);
		if (contractId == 0L) {
			return;
		}
		// Safe to unbox here, since newBillable is known to be non-null.
		if (newBillable) {
			markRequestBillable(woId, getPlanType(contractId));
		} else {
			markRequestNonBillable(woId, getPlanType(contractId), false);
		}
	}

	/** The request has an account with at least one active contract to choose from. */
	public boolean canAssociateBillingContract(Long woId) throws Exception {
		Long accountId = MSPDeskUtil.getInstance().getWOAccountId(woId);
		if (accountId == null) {
			return false;
		}
		// One active contract is enough.
		for (Row contract : rows("AccountContract", eq("AccountContract", "ACCOUNTID", accountId))) {
			if (isActiveContract(contract.getLong("CONTRACTID"))) {
				return true;
			}
		}
		return false;
	}

	public boolean canAssociateBillingContractWithRoleCheck(Long woId) throws Exception {
		return MSPDeskUtil.getInstance().hasPermissionToAssociateContract() && canAssociateBillingContract(woId);
	}

	/**
	 * Whether an associate-contract option is on for the new contract's plan: worklogs are always
	 * converted unless the plan is hourly and contracts can be changed per worklog; existing
	 * worklogs can be made non-billable only on an hourly plan; a request can be made
	 * non-billable unless the plan is "Fixed Charge".
	 */
	public boolean setParamValueOn(boolean value, String paramName, String planType) throws Exception {
		if ("convertworklogs".equals(paramName)) {
			// Example: on an hourly plan where contracts can change per worklog, the given value
			// decides; in every other case worklogs are converted even when the value is false.
			return value || !(CHARGE_PER_HOUR.equals(planType) && MSPDeskUtil.getInstance().canChangeContractAtWorklogLevel());
		}
		if ("markexistingworklogsnonbillable".equals(paramName)) {
			return value && CHARGE_PER_HOUR.equals(planType);
		}
		if ("markrequestasnonbillable".equals(paramName)) {
			return value && !FIXED_CHARGE.equals(planType);
		}
		// Unknown parameter names pass the value through unchanged.
		return value;
	}

	// ---------------------------------------------------------------- settings and permissions

	public boolean allowBillingContractChangeInRequest() throws Exception {
		return MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("AssociateContract", "AllowContractChangeInRequest", true);
	}

	/**
	 * Task worklogs are billed when the setting allows it; worklogs at or below
	 * lastRequestTaskWorklogID were written before and stay out.
	 */
	public boolean canAllowTaskWorklogBilling(Long taskId, Long worklogId) throws Exception {
		if (!MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("WorkLog", "AllowTaskWorklogBilling", true)) {
			return false;
		}
		Object lastId = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("WorkLog", "lastRequestTaskWorklogID");
		// Example: with lastRequestTaskWorklogID 500, worklog 500 is refused and 501 allowed; a
		// null worklog id or no recorded id allows billing.
		return worklogId == null || lastId == null || worklogId > lng(lastId);
	}

	/** Contracts apply to request worklogs, and to task worklogs when those are billed. */
	public boolean allowContractHandlingForModule(String moduleName, Long contractId, Long worklogId) throws Exception {
		if ("request".equals(moduleName)) {
			return true;
		}
		// Any other module name gets no contract handling.
		return "request_task".equals(moduleName) && canAllowTaskWorklogBilling(null, worklogId);
	}

	public boolean canMarkWorklogBilledAndPaid() throws Exception {
		return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Worklog", "MarkAsBilledAndPaid")
				&& MSPDeskUtil.getInstance().hasPermissionToMarkAWorklogBilled();
	}

	public boolean isAllowedToViewTotalCost() throws Exception {
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract();
	}

	/** Technicians may add charges on a contract whose plan allows additional charges. */
	public boolean isAllowTechAddCharges(Long contractId) throws Exception {
		ServicePlanDetails sp = contractId == null ? null : getServicePlanForContract(contractId);
		return sp != null && sp.getAllowAddCharges();
	}

	/**
	 * A worklog is frozen once billed, or once paid, as the WorkLog setting MarkAsFreezed says
	 * (BILLED or PAID).
	 */
	public boolean isWorkLogFreezed(Long worklogId) throws Exception {
		Object setting = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("WorkLog", "MarkAsFreezed");
		String freezeOn = setting == null ? null : setting.toString();
		// No worklog, no setting, or no status row means not frozen.
		Row status = worklogId == null || freezeOn == null ? null : firstRow("WorklogBillingStatus", eq("WorklogBillingStatus", "CHARGEID", worklogId));
		if (status == null) {
			return false;
		}
		// PAID freezes on the paid flag; BILLED freezes when the status id equals BILLED (2); any
		// other setting freezes nothing.
		if ("PAID".equalsIgnoreCase(freezeOn)) {
			return bool(status.get("ISPAID"));
		}
		return "BILLED".equalsIgnoreCase(freezeOn) && BILLED.equals(status.getLong("BILLINGSTATUSID"));
	}

	/** Round-off applies to hourly contracts without differential pricing that set a block. */
	public boolean isRoundOffApplicable(Long contractId) throws Exception {
		ServicePlanDetails sp = getServicePlanForContract(contractId);
		// The block check runs last and reads the contract again.
		return sp != null && CHARGE_PER_HOUR.equals(sp.getPlanType()) && !sp.getDiffrentialPricing() && getRoundOffBlockValue(contractId) > 0;
	}

	/** The contract's round-off block: ROUNDOFFVALUE minutes, in milliseconds. */
	public Long getRoundOffBlockValue(Long contractId) throws Exception {
		Row contract = contractRow(contractId);
		// Example: ROUNDOFFVALUE 15 gives 900,000 ms; a missing contract or value gives 0, which
		// makes round-off inapplicable.
		return contract == null ? 0L : lng(contract.get("ROUNDOFFVALUE")) * 60 * 1000;
	}

	/** No scheduled task recalculates costs here, so none is ever running. */
	public boolean getIsRecalculateCostScheduleRunning() throws Exception {
		return false;
	}

	// ---------------------------------------------------------------- billing modes, cycles, plan types

	public Long getworklogBillingMode(String name) throws Exception {
		return longOrNull(DBUtilities.getInstance().getResultObject("WorklogBillingMode", eq("WorklogBillingMode", "BILLINGMODENAME", name), "BILLINGMODEID"));
	}

	public Long getDefaultBillingMode() throws Exception {
		return longOrNull(DBUtilities.getInstance().getResultObject("WorklogBillingMode", eq("WorklogBillingMode", "ISDEFAULT", true), "BILLINGMODEID"));
	}

	public DataObject getDefaultBillingModeDO() throws Exception {
		return DataAccess.get("WorklogBillingMode", eq("WorklogBillingMode", "ISDEFAULT", true));
	}

	public DataObject getCurrentBillingModeDO(Long billingModeId) throws Exception {
		return DataAccess.get("WorklogBillingMode", eq("WorklogBillingMode", "BILLINGMODEID", billingModeId));
	}

	/** Default worklog billing modes, name to id. */
	public HashMap<String, Long> getDefaultBillingModes() throws Exception {
		HashMap<String, Long> modes = new HashMap<>();
		for (Row mode : rows("WorklogBillingMode", eq("WorklogBillingMode", "ISDEFAULT", true))) {
			// When several default modes share a name, the one read last stays in the map.
			modes.put(mode.getString("BILLINGMODENAME"), mode.getLong("BILLINGMODEID"));
		}
		return modes;
	}

	private LinkedHashMap<Object, Object> idToName(String table, String idColumn, String nameColumn, Criteria criteria) throws Exception {
		// Order follows the rows as read; a repeated id keeps its last name.
		LinkedHashMap<Object, Object> out = new LinkedHashMap<>();
		for (Row row : rows(table, criteria)) {
			out.put(row.get(idColumn), row.get(nameColumn));
		}
		return out;
	}

	/** Active service plans, id to name. */
	public HashMap getServicePlanNames() throws Exception {
		LinkedHashMap<Object, Object> plans = idToName("ServicePlan", "SERVICEPLANID", "PLANNAME", null);
		// Starts from every plan and removes those whose ISACTIVE equals false.
		for (Row sp : rows("ServicePlan", eq("ServicePlan", "ISACTIVE", false))) {
			plans.remove(sp.get("SERVICEPLANID"));
		}
		return plans;
	}

	/** Billing modes of service plans, id to name. */
	public HashMap getBillingModes() throws Exception {
		return idToName("SPBillingMode", "BILLINGMODEID", "BILLINGMODENAME", null);
	}

	public HashMap getBillcycles() throws Exception {
		return idToName("BillCycle", "BILLCYCLEID", "BILLCYCLENAME", null);
	}

	/** The plan types the billing code knows. */
	public HashMap getSPTypes() throws Exception {
		LinkedHashMap<String, String> types = new LinkedHashMap<>();
		// Each type maps to itself, in a fixed order.
		for (String type : new String[]{CHARGE_PER_HOUR, CHARGE_PER_INCIDENT, FIXED_CHARGE}) {
			types.put(type, type);
		}
		return types;
	}

	// ---------------------------------------------------------------- bill rules and validation

	/** Bill rules apply only to plans in billing mode 1 that neither block requests nor charge a fixed amount. */
	private static boolean billRulesApply(Long billMode, Boolean blockRequest, String planType) {
		// The Long is unboxed for == 1, so null is checked first; a null blockRequest counts as
		// not blocking.
		return billMode != null && billMode == 1 && !Boolean.TRUE.equals(blockRequest) && !FIXED_CHARGE.equals(planType);
	}

	/** The cost fields that do not apply to such a plan (the ones the service plan form leaves out). */
	private static List<String> inapplicableCostFields(String planType, Long billMode, Boolean blockRequest, Boolean diffPrice) {
		List<String> out = new ArrayList<>();
		// Example: billing mode 2 or a Fixed Charge plan refuses all six fields; an hourly plan
		// with differential pricing refuses fixed_hour_cost and fixed_request_cost; a per-incident
		// plan refuses fixed_hour_cost only; other plan types refuse none.
		if (!billRulesApply(billMode, blockRequest, planType)) {
			for (String field : COST_FIELDS) {
				out.add(field);
			}
		} else if (CHARGE_PER_HOUR.equals(planType)) {
			if (Boolean.TRUE.equals(diffPrice)) {
				out.add("fixed_hour_cost");
			} else {
				out.add("operational_hour_cost");
				out.add("nonoperational_hour_cost");
				out.add("weekend_hour_cost");
				out.add("holiday_hour_cost");
			}
			out.add("fixed_request_cost");
		} else if (CHARGE_PER_INCIDENT.equals(planType)) {
			out.add("fixed_hour_cost");
		}
		return out;
	}

	/**
	 * Refuses cost fields given for a plan they do not apply to; a contract that does not
	 * override its plan's cost may give none.
	 */
	public void validateHourFields(Boolean overrideSP, String planType, Long billMode, Boolean blockRequest, Boolean diffPrice, EntityBeanObject bean) throws Exception {
		// Without an override every cost field is refused, since the plan's own rates apply.
		List<String> refused = Boolean.TRUE.equals(overrideSP) ? inapplicableCostFields(planType, billMode, blockRequest, diffPrice) : Arrays.asList(COST_FIELDS);
		for (String field : refused) {
			// Only fields the user sent count; the first one found aborts with error 4001 naming
			// that field.
			if (bean.isUserGivenField(field)) {
				throw new SDPAPIException(4001, field);
			}
		}
	}

	/** Bill rules can be associated only with a plan they apply to. */
	public void validateSPToBillRule(JSONArray billRules, Long billMode, Boolean blockRequest, String planType, Boolean diffPrice) throws Exception {
		if (billRules != null && billRules.length() > 0 && !billRulesApply(billMode, blockRequest, planType)) {
			throw new SDPAPIException(4001, "associated_bill_rule");
		}
	}

	/** Drops the bill rules from a response where they do not apply, and from each rule the costs that do not apply. */
	public void handleAssociatedBillRuleInResponse(EntityBeanObject bean, String planType, Boolean diffPrice, Long billMode, Boolean blockRequest) throws Exception {
		if (!bean.has("associated_bill_rule")) {
			return;
		}
		// Rules that do not apply, or an explicit null, are removed from the response entirely.
		if (!billRulesApply(billMode, blockRequest, planType) || bean.isNull("associated_bill_rule")) {
			bean.remove("associated_bill_rule");
			return;
		}
		JSONArray rules = bean.optJSONArray("associated_bill_rule");
		List<String> removable = inapplicableCostFields(planType, billMode, blockRequest, diffPrice);
		for (int i = 0; rules != null && i < rules.length(); i++) {
			JSONObject rule = rules.optJSONObject(i);
			for (String field : removable) {
				if (rule != null) {
					rule.remove(field);
				}
			}
		}
	}

	/**
	 * Keeps the bill-rule mappings (SPBillRuleMapping) of a service plan or contract, owned
	 * through ownerColumn (SERVICEPLANID or CONTRACTID), in step with it: a deleted owner loses
	 * them all, a contract that stops overriding its plan's cost loses its own, and an update that
	 * lists its rules drops those it no longer lists.
	 */
	public void handleBillRule(EventType type, EntityBeanObject newBean, EntityBeanObject oldBean, String ownerColumn) throws Exception {
		EntityBeanObject bean = newBean != null ? newBean : oldBean;
		// A delete event may carry only the old bean, so the id comes from whichever bean is
		// present.
		Long ownerId = bean == null ? null : bean.getId();
		if (ownerId == null) {
			return;
		}
		Criteria ofOwner = eq("SPBillRuleMapping", ownerColumn, ownerId);
		if (EventType.DELETE.equals(type)) {
			DataAccess.delete(ofOwner);
			return;
		}
		// Only DELETE, and UPDATE with a new bean, change mappings; other events do nothing.
		if (!EventType.UPDATE.equals(type) || newBean == null) {
			return;
		}
		// Only an explicit false for override_sp_cost clears a contract's own mappings; leaving
		// the field out keeps them.
		if ("CONTRACTID".equals(ownerColumn) && newBean.has("override_sp_cost") && !newBean.optBoolean("override_sp_cost")) {
			DataAccess.delete(ofOwner);
			newBean.remove("associated_bill_rule");
			return;
		}
		JSONArray rules = newBean.optJSONArray("associated_bill_rule");
		// An update that does not send the rule list leaves the mappings untouched.
		if (rules == null) {
			return;
		}
		Set<Long> kept = new HashSet<>();
		for (int i = 0; i < rules.length(); i++) {
			JSONObject rule = rules.optJSONObject(i);
			// Rule ids are matched against SPBRID; entries without an id (optLong gives 0) keep
			// nothing, and an empty list removes every mapping of the owner.
			if (rule != null && rule.optLong("id") != 0) {
				kept.add(rule.optLong("id"));
			}
		}
		for (Row mapping : rows("SPBillRuleMapping", ofOwner)) {
			if (!kept.contains(mapping.getLong("SPBRID"))) {
				DataAccess.delete(mapping);
			}
		}
	}

	/** The contract's plan and the bill rules it charges by, keyed by SPBRID (null: the plan's or contract's own rates). */
	public AccountContractDetails getContractCostDetails(Long contractId) throws Exception {
		Row contract = contractRow(contractId);
		ServicePlanDetails sp = getServicePlanForContract(contractId);
		if (contract == null || sp == null) {
			return null;
		}
		// A LinkedHashMap behind a HashMap type keeps the base rates first, under the null key,
		// and then the rules in RULEORDER.
		HashMap<Long, SPBillRuleDetails> map = new LinkedHashMap<>();
		map.put(null, new SPBillRuleDetails(null, null, null, sp.getCostDetails()));
		// An overriding contract uses its own mappings; any other contract uses the plan's
		// mappings that belong to no contract.
		Criteria owner = bool(contract.get("OVERRIDESPCOST")) ? eq("SPBillRuleMapping", "CONTRACTID", contractId)
				: eq("SPBillRuleMapping", "SERVICEPLANID", sp.getServicePlanId()).and(eq("SPBillRuleMapping", "CONTRACTID", null));
		List<Row> mappings = rows("SPBillRuleMapping", owner);
		// A missing RULEORDER sorts as 0.
		mappings.sort((a, b) -> Long.compare(lng(a.get("RULEORDER")), lng(b.get("RULEORDER"))));
		for (Row mapping : mappings) {
			Long billRuleId = mapping.getLong("BILLRULEID");
			Object name = DBUtilities.getInstance().getResultObject("BillRule", eq("BillRule", "BILLRULEID", billRuleId), "NAME");
			// Each mapping carries its own rates, read with the plan's differential-pricing flag.
			map.put(mapping.getLong("SPBRID"), new SPBillRuleDetails(mapping.getLong("SPBRID"), billRuleId, name == null ? null : name.toString(), costDetails(mapping, sp.getDiffrentialPricing())));
		}
		return new AccountContractDetails(sp, map);
	}

	// ---------------------------------------------------------------- bill cycles, last work order

	/**
	 * The first bill cycle of a contract made active: from its start to its next billing date
	 * (the plan's bill cycle, on the contract's billing date), at the latest its expiry.
	 */
	public Row addBillCycleRow(Long contractId, Long accountId) throws Exception {
		Row contract = contractRow(contractId);
		ServicePlanDetails sp = getServicePlanForContract(contractId);
		// A missing contract or start date starts the cycle now.
		long start = contract != null && contract.get("STARTDATE") != null ? contract.getLong("STARTDATE") : System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(start);
		String cycle = sp == null ? null : sp.getBillCycle();
		Long billingDate = contract == null ? null : contract.getLong("BILLINGDATE");
		if ("Weekly".equals(cycle)) {
			// Weekly: a billing date later than the start is taken as the instant the cycle ends;
			// otherwise the cycle lasts seven days.
			if (billingDate != null && billingDate > start) {
				cal.setTimeInMillis(billingDate);
			} else {
				cal.add(Calendar.DAY_OF_MONTH, 7);
			}
		} else {
			// Unknown or missing cycles are monthly.
			int months = "Quarterly".equals(cycle) ? 3 : "Half Yearly".equals(cycle) ? 6 : "Yearly".equals(cycle) ? 12 : 1;
			cal.add(Calendar.MONTH, months);
			// Example: start 15 January, Quarterly, billing date 31: three months on is 15 April,
			// and day 31 is clipped to April's 30, so the cycle ends 30 April.
			if (billingDate != null && billingDate >= 1 && billingDate <= 31) {
				cal.set(Calendar.DAY_OF_MONTH, (int) Math.min(billingDate, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
			}
		}
		long end = cal.getTimeInMillis();
		// The cycle never runs past the contract's expiry.
		if (contract != null && contract.get("EXPIRYDATE") != null) {
			end = Math.min(end, contract.getLong("EXPIRYDATE"));
		}
		Row row = new Row("ContractBillCycle");
		row.set("CONTRACTID", contractId);
		row.set("ACCOUNTID", accountId);
		row.set("CYCLESTARTDATE", start);
		row.set("CYCLEENDDATE", end);
		// The row is returned without being stored; the caller saves it.
		return row;
	}

	/** A renewed contract starts over: nothing consumed, no top-ups, closing on its expiry date. */
	public void resetAccountContractValues(Long contractId) throws Exception {
		Row contract = contractRow(contractId);
		if (contract == null) {
			return;
		}
		contract.set("CONSUMEDUNITS", 0.0);
		contract.set("TOPUPUNITS", 0L);
		contract.set("CLOSEDDATE", contract.get("EXPIRYDATE"));
		save(contract, false);
		// The usage rows go too, so later removals cannot subtract from the fresh total.
		DataAccess.delete(eq("ContractUsage", "CONTRACTID", contractId));
	}

	/**
	 * Records, when an account's first contract becomes active, the account's last request so far;
	 * requests after it are the ones a contract applies to.
	 */
	public void checkLastAccountWorkorder(Long accountId) throws Exception {
		// Records at most once per account: an existing row (any value but -1) stops here.
		if (accountId == null || getLastAccountWorkOrderId(accountId) != -1) {
			return;
		}
		long last = 0;
		for (Object woId : DBUtilities.getInstance().getResultVector("WorkOrderAccountMapping", eq("WorkOrderAccountMapping", "ACCOUNTID", accountId), "WORKORDERID")) {
			// Largest request id of the account; 0 when it has none.
			last = Math.max(last, lng(woId));
		}
		Row row = new Row("AccountLastWorkOrder");
		row.set("ACCOUNTID", accountId);
		row.set("WORKORDERID", last);
		DataAccess.add(row);
	}

	/** The account's last request before its contracts began, -1 when none was recorded. */
	public Long getLastAccountWorkOrderId(Long accountId) throws Exception {
		Object last = DBUtilities.getInstance().getResultObject("AccountLastWorkOrder", eq("AccountLastWorkOrder", "ACCOUNTID", accountId), "WORKORDERID");
		return last == null ? -1L : lng(last);
	}

	// ---------------------------------------------------------------- terminate

	/** Ends an active contract now; the result goes into the response's messages. */
	public void handleTerminateContract(Object request, Object form, EntityMessages em, EntityOrRelationshipResponse er, Long contractId, Long userId, boolean isAPI) {
		try {
			Row contract = contractRow(contractId);
			if (contract == null || !isActiveContract(contractId)) {
				// An inactive or unknown contract fails like any other error: the catch below logs
				// it and records the failure.
				throw new SDPAPIException("sdp.request.invalidoperation.autherror", 4001);
			}
			contract.set("ISACTIVECONTRACT", false);
			contract.set("CLOSEDDATE", System.currentTimeMillis());
			DataObject dobj = DataAccess.constructDataObject();
			dobj.updateRow(contract);
			// The history row is added to the same data object and written with the contract
			// update.
			addEntityHistory("AccountContract", contractId, dobj, "TERMINATE");
			DataAccess.update(dobj);
			em.addLocalizedSuccessMessage("msp.contract.terminate.successmsg");
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while terminating contract " + contractId, ex);
			em.addFailure(ex);
		} finally {
			// Messages reach the response whether termination succeeded or failed.
			er.addMessages(em);
		}
	}

	// ---------------------------------------------------------------- history rows

	/** Adds a WorkOrderHistory row of the request to dobj (stored with it). */
	public void addHistory(Long woId, Long userId, DataObject dobj, String comments, String operation) throws Exception {
		Row history = new Row("WorkOrderHistory");
		history.set("WORKORDERID", woId);
		history.set("OPERATIONOWNERID", userId);
		history.set("OPERATION", operation);
		history.set("OPERATIONTIME", System.currentTimeMillis());
		history.set("DESCRIPTION", comments);
		// Nothing is stored here; the caller persists dobj.
		dobj.addRow(history);
	}

	/** Adds a changed column to a WorkOrderHistory row in dobj. */
	public void createWOHistoryDiffRow(DataObject dobj, Object historyId, String columnName, String value) throws Exception {
		Row diff = new Row("WorkOrderHistoryDiff");
		diff.set("HISTORYID", historyId);
		diff.set("COLUMNNAME", columnName);
		// PREV_VALUE is left for the caller to set.
		diff.set("CURRENT_VALUE", value);
		dobj.addRow(diff);
	}

	/** Adds an EntityHistory row of the entity to dobj (stored with it). */
	public void addEntityHistory(String entityName, Long entityId, DataObject dobj, String operation) throws Exception {
		Row history = new Row("EntityHistory");
		history.set("ENTITYNAME", entityName);
		history.set("ENTITYID", entityId);
		history.set("OPERATION", operation);
		history.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
		history.set("OPERATIONTIME", System.currentTimeMillis());
		dobj.addRow(history);
	}

	// ---------------------------------------------------------------- worklog metadata

	/** The service category of a service request (made from a catalog template), else null. */
	private Long serviceCategoryOf(Long woId) throws Exception {
		Row wo = firstRow("WorkOrder", eq("WorkOrder", "WORKORDERID", woId));
		// A request not made from a catalog template has no service category.
		return wo != null && bool(wo.get("IS_CATALOG_TEMPLATE")) ? wo.getLong("SERVICEID") : null;
	}

	/**
	 * Adds to (sign 1) or takes from (sign -1) the WorkLogMetaData row of the day, account,
	 * technician and service category: billable and non-billable time and total charge.
	 */
	private void adjustMetaData(Long time, Long accountId, Long technicianId, Long serviceId, long billable, long nonBillable, double charge, int sign) throws Exception {
		// Rows are per day: the worklog's start is rounded down to midnight in the server zone,
		// and a missing start uses today.
		long day = getContractStartLong(null, time != null ? time : System.currentTimeMillis());
		Criteria crit = eq("WorkLogMetaData", "DATE", day).and(eq("WorkLogMetaData", "ACCOUNTID", accountId))
				.and(eq("WorkLogMetaData", "TECHNICIANID", technicianId)).and(eq("WorkLogMetaData", "SERVICECATEGORYID", serviceId));
		Row meta = firstRow("WorkLogMetaData", crit);
		boolean isNew = meta == null;
		if (isNew) {
			// Taking a worklog out of a day that has no row does nothing, rather than storing
			// negative totals.
			if (sign < 0) {
				return;
			}
			meta = new Row("WorkLogMetaData");
			meta.set("DATE", day);
			meta.set("ACCOUNTID", accountId);
			meta.set("TECHNICIANID", technicianId);
			meta.set("SERVICECATEGORYID", serviceId);
		}
		// Example: removing 1.5 billable hours with sign -1 subtracts 5,400,000 from BILLABLETIME.
		meta.set("BILLABLETIME", lng(meta.get("BILLABLETIME")) + sign * billable);
		meta.set("NONBILLABLETIME", lng(meta.get("NONBILLABLETIME")) + sign * nonBillable);
		meta.set("TOTAL_CHARGE", dbl(meta.get("TOTAL_CHARGE")) + sign * charge);
		save(meta, isNew);
	}

	/** Counts a worklog of the request in the worklog metadata (add) or takes it out. */
	public void addOrRemoveWorklogMetaData(Long requestId, MSPWorklogBean worklogBean, boolean add) throws Exception {
		if (worklogBean == null || requestId == null) {
			return;
		}
		Long timeSpent = worklogBean.getTimeSpentMilliSec();
		long time = timeSpent == null ? 0 : timeSpent;
		// Only an explicit false makes the worklog non-billable.
		boolean billable = !Boolean.FALSE.equals(worklogBean.isBillable());
		Long billableTime = worklogBean.has("billable_time") && !worklogBean.isNull("billable_time") ? worklogBean.getBillableTime() : null;
		// Billable worklogs count their billable_time when it is given, else their whole time;
		// non-billable ones count their whole time as non-billable.
		adjustMetaData(worklogBean.getStartTimeValue(), MSPDeskUtil.getInstance().getWOAccountId(requestId), worklogBean.getOwnerID(),
				serviceCategoryOf(requestId), billable ? (billableTime != null ? billableTime : time) : 0, billable ? 0 : time, worklogBean.optDouble("total_cost", 0),
				add ? 1 : -1);
	}

	private void adjustMetaForCharges(DataObject chargesDO, Long serviceId, Long accountId, boolean isServiceRequest, int sign) throws Exception {
		if (chargesDO == null || !chargesDO.containsTable("ChargesTable")) {
			return;
		}
		for (Iterator<Row> it = chargesDO.getRows("ChargesTable"); it.hasNext();) {
			Row charge = it.next();
			Long chargeId = charge.getLong("CHARGEID");
			boolean billable = isBillableWorklog(chargeId);
			long time = lng(charge.get("TIMESPENT"));
			Object total = DBUtilities.getInstance().getResultObject("WorkLogCharges", eq("WorkLogCharges", "REQUESTCHARGEID", chargeId), "TOTALCOST");
			// Falls back to the creation time when the worklog has no start time.
			Long when = charge.get("TS_STARTTIME") != null ? charge.getLong("TS_STARTTIME") : charge.getLong("CREATEDTIME");
			// The service category is set only for a service request with a nonzero service id.
			adjustMetaData(when, accountId, charge.getLong("TECHNICIANID"), isServiceRequest && serviceId != null && serviceId != 0 ? serviceId : null,
					billable ? billableTimeOfCharge(chargeId) : 0, billable ? 0 : time, dbl(total), sign);
		}
	}

	/** Takes the request's worklogs out of the metadata under its old service category. */
	public void removeWorklogsMeta(Long woId, DataObject chargesDO, Long serviceId, Long accountId, Boolean isServiceRequest, Boolean isBillable) throws Exception {
		// Each worklog's own billable mark decides whether its time is counted as billable or
		// non-billable.
		adjustMetaForCharges(chargesDO, serviceId, accountId, Boolean.TRUE.equals(isServiceRequest), -1);
	}

	/** Counts the request's worklogs in the metadata under its new service category. */
	public void addOrUpdateWorklogsMeta(DataObject chargesDO, Long woId, Long serviceId, Long accountId, Boolean isServiceRequest, Boolean isBillable) throws Exception {
		adjustMetaForCharges(chargesDO, serviceId, accountId, Boolean.TRUE.equals(isServiceRequest), 1);
	}
}
