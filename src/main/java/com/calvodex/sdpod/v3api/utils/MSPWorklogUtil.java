/*
 * Provides the MSP (billing contract) side of worklog handling on top of WorklogUtil: it shapes
 * field metadata, decides which billing fields a user may see or change, and adjusts charge rows
 * before a worklog is saved. handleMetaInfoForMSP is the main metadata path; it computes contract
 * defaults, read-only flags and mandatory flags, then strips fields using
 * getRemovableFieldsForWorklogMeta and the account-manager whitelist. On save,
 * handleConvertToDOForMSP and handleUpdateDOForEditForMSP first drop contract and charge rows that
 * no longer apply, then write cost totals. Operational-hours flags and worklog type maps are built
 * lazily and kept in CacheUtil, so later reads can skip the database. generatingIIFFile separately
 * exports chosen charges as a tab-separated IIF file.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.ServicePlanDetails;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.BillingTimerUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorklogBean;
import com.calvodex.sdpod.v3api.bean.WorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.validator.MSPWorklogRuleValidator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.TimesheetUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends WorklogUtil and is reached through the shared getInstance() object, so it holds no
 * per-request state; everything it needs comes from the arguments, the current user's context and
 * global configuration.
 */
public class MSPWorklogUtil extends WorklogUtil {

    private static final Logger LOGGER = Logger.getLogger(MSPWorklogUtil.class.getName());

    /**
     * Table names passed with the operational-hours cache entries in loadOpHoursToCache, so that
     * both cached flags are registered against these tables.
     */
    public static final List OPERTABLELIST=new ArrayList();

    /**
     * Fields that only apply to hour-based contracts: the four time splits, their enable toggles,
     * the four matching costs and the bill rule id. getRemovableFieldsForWorklogMeta strips all of
     * them when there is no contract or the contract is incident based.
     */
    public static final List CPH_WORKLOG_FIELDS = new ArrayList();
	
	/**
	 * Cost fields hidden in metadata when a contract is set and the list is built for metadata.
	 */
	public static final List NO_CONTRACT_WORKLOG_FIELDS = new ArrayList();
	
	/**
	 * Maps column-style time keys to the API field names of the matching time-split fields, e.g.
	 * "Weekendhours" to "weekend_time_spent".
	 */
	public static final HashMap CPH_WORKLOG_TIME_FIELDS_COL_MAP = new HashMap();
	
	/**
	 * Despite the name this is a list, not a map; it holds the column-style names of the four
	 * split costs and Spbrid.
	 */
	public static final List WORKLOG_DIFF_REMOVABLE_FIELDS_COL_MAP = new ArrayList();

    static {
        OPERTABLELIST.add("OperationalHoursDef");
        OPERTABLELIST.add("SiteConfigSettings");
        OPERTABLELIST.add("DaysOfOperation");
        OPERTABLELIST.add("HoursOfOperation");
		
		CPH_WORKLOG_FIELDS.add("operational_time_spent");
		CPH_WORKLOG_FIELDS.add("non_operational_time_spent");
		CPH_WORKLOG_FIELDS.add("weekend_time_spent");
		CPH_WORKLOG_FIELDS.add("holiday_time_spent");
		CPH_WORKLOG_FIELDS.add("enable_operational_time_spent");
		CPH_WORKLOG_FIELDS.add("enable_non_operational_time_spent");
		CPH_WORKLOG_FIELDS.add("enable_weekend_time_spent");
		CPH_WORKLOG_FIELDS.add("enable_holiday_time_spent");
		CPH_WORKLOG_FIELDS.add("operational_cost");
		CPH_WORKLOG_FIELDS.add("non_operational_cost");
		CPH_WORKLOG_FIELDS.add("weekend_cost");
		CPH_WORKLOG_FIELDS.add("holiday_cost");
		CPH_WORKLOG_FIELDS.add("sp_billrule_id");
		
		CPH_WORKLOG_TIME_FIELDS_COL_MAP.put("Operationalhours","operational_time_spent" );
		CPH_WORKLOG_TIME_FIELDS_COL_MAP.put("Nonoperationalhours","non_operational_time_spent" );
		CPH_WORKLOG_TIME_FIELDS_COL_MAP.put("Weekendhours","weekend_time_spent" );
		CPH_WORKLOG_TIME_FIELDS_COL_MAP.put("Holidayhours","holiday_time_spent" );
		
		WORKLOG_DIFF_REMOVABLE_FIELDS_COL_MAP.add("Operationalhourcost");
		WORKLOG_DIFF_REMOVABLE_FIELDS_COL_MAP.add("Nonoperationalhourcost");
		WORKLOG_DIFF_REMOVABLE_FIELDS_COL_MAP.add("Weekendhourcost");
		WORKLOG_DIFF_REMOVABLE_FIELDS_COL_MAP.add("Holidayhourcost");
		WORKLOG_DIFF_REMOVABLE_FIELDS_COL_MAP.add("Spbrid");
		
		NO_CONTRACT_WORKLOG_FIELDS.add("cost_per_hour");
        NO_CONTRACT_WORKLOG_FIELDS.add("other_cost");
        NO_CONTRACT_WORKLOG_FIELDS.add("owner_cost");
    }

    /**
     * Holder class: the JVM initialises it only on the first getInstance() call, which makes
     * creation lazy and thread-safe without locking. If the constructor throws, the error is
     * logged and instance stays null, so getInstance() then returns null for the rest of the JVM's
     * life.
     */
    private static class ObjectHolder {

        public static MSPWorklogUtil instance = null;

        static {
            try {
                instance = new MSPWorklogUtil();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Unable to instantiate class for MSPWorklogUtil:", e);
            }
        }
    }

    public static MSPWorklogUtil getInstance() {
        return ObjectHolder.instance;
    }

    /**
     * Fills the contract field's default_value with the contract id and its name; the name is
     * written under both "name" and "contractname", so either key can be read.
     */
    public void addDefaultValueForAccountContract(JSONObject contractJSON, Long contractId) throws Exception {
        String contractName = MSPBillingUtil.getInstance().getContractNameFromContractId(contractId);
        JSONObject defaultJSON = new JSONObject();
        defaultJSON.put("id", contractId);
        defaultJSON.put("name", contractName);
		defaultJSON.put("contractname", contractName);
        contractJSON.put("default_value", defaultJSON);
    }

    /**
     * Precondition: fields must hold start_time and end_time, and end_time must already carry
     * default_value.value, or getJSONObject/getLong throws. When the AUTO_START_AND_END_TIME
     * setting is on, which is also the fallback when it is unset, the start default becomes the
     * time of the last worklog on the request.
     */
    public void addDefaultValueForStartTime(JSONObject fields, Long requestId, Long worklogId) throws Exception {
        JSONObject startTime=fields.getJSONObject("start_time");
        JSONObject endTime=fields.getJSONObject("end_time");
        Long endTimeinMS=endTime.getJSONObject("default_value").getLong("value");
        if(MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("WORKLOG", "AUTO_START_AND_END_TIME", true)) {
            Long lastWorkLogTime=BillingTimerUtil.getInstance().getLastWorkLogTime(requestId,worklogId);
            JSONObject defaultJSON = new JSONObject();
            defaultJSON.put("value", lastWorkLogTime);
            startTime.put("default_value",defaultJSON);
            // Stops the default start from falling after the default end. For example, a last
            // worklog time of 15000 and an end default of 12000 make both defaults point to the
            // same JSON object holding 15000.
            if (lastWorkLogTime > endTimeinMS) {
                endTime.put("default_value",defaultJSON);
            }
        }
    }
    /**
     * Read-through cache: on a miss loadOpHoursToCache computes and stores both the 7-day and the
     * 24-hour flag for the site, and the value is then read again. The result can still be null if
     * the cache refuses the entry.
     */
    public Boolean is7DaysWeek(Long siteId) throws Exception {
        Boolean is7DaysWeek = (Boolean) CacheUtil.getFromCache("IS7DAYSWEEK",siteId);
        if(is7DaysWeek==null){
            loadOpHoursToCache(siteId);
            is7DaysWeek=(Boolean) CacheUtil.getFromCache("IS7DAYSWEEK",siteId);
        }
        return is7DaysWeek;
    }

    /**
     * Same pattern as is7DaysWeek, and it shares the same loader, so a miss on either flag fills
     * both.
     */
    public Boolean is24Hours(Long siteId)throws Exception{
        Boolean is24Hours= (Boolean) CacheUtil.getFromCache("IS24HOURS",siteId);
        if(is24Hours==null){
            loadOpHoursToCache(siteId);
            is24Hours= (Boolean) CacheUtil.getFromCache("IS24HOURS",siteId);
        }
        return is24Hours;
    }

    /**
     * Computes the two operational-hours flags for a site and caches them under the site id. Only
     * the first HoursOfOperation row is checked.
     */
    public void loadOpHoursToCache(Long siteId) throws Exception{
        DataObject daob= ServiceDeskUtil.getInstance().getOperationalHoursDO(siteId);
        Iterator operIter=daob.getRows("HoursOfOperation");
        boolean is24hours=false;
        if(operIter.hasNext()) {
            Row operRow = (Row) operIter.next();
            String start= operRow.get("STARTTIME").toString();
            String end = operRow.get("ENDTIME").toString();
            // Counts as 24 hours only for the exact span 00:00:00 to 23:59:00; any other string,
            // such as an end of 23:59:59, leaves the flag false.
            if(start.equals("00:00:00")&&end.equals("23:59:00")){
                is24hours=true;

            }
        }
        daob= ServiceDeskUtil.getInstance().getOperationalDaysDO(siteId);
        // Only DaysOfOperation rows matching this ISWORKING criterion are counted below.
        Criteria workingCrit=new Criteria(Column.getColumn("DaysOfOperation","ISWORKING"),true,0);
        Iterator daysIter=daob.getRows("DaysOfOperation",workingCrit);
        int dayCount=0;
        while(daysIter.hasNext()) {
            daysIter.next();
            dayCount++;
        }
        // True only when exactly seven working-day rows were found; six working days, or more than
        // seven rows, give false.
        Boolean is7DaysWeek=dayCount==7?true:false;

        CacheUtil.addToCache("IS24HOURS", siteId, (Boolean) is24hours, OPERTABLELIST);
        CacheUtil.addToCache("IS7DAYSWEEK", siteId, (Boolean) is7DaysWeek, OPERTABLELIST);
    }
    /**
     * Rounds a time spent using the round-off block set on the contract; the rounding itself is
     * done by MSPDeskUtil.roundOff.
     */
    public Long getRoundedWorkLogTime(Long timeSpent, Long contractId) throws Exception{
        Long roundOffBlock = MSPBillingUtil.getInstance().getRoundOffBlockValue(contractId);
        return MSPDeskUtil.getInstance().roundOff(timeSpent, roundOffBlock, true);
    }

    /**
     * Turns milliseconds into hours and multiplies by the hourly rate. For example, 5,400,000 ms
     * is 1.5 hours, and at 40.0 per hour this gives 60.0. The double literals keep the division
     * from truncating.
     */
    public double computeHourlyCost(long timeInMillis, double perHourCharge) {
        return (timeInMillis / (60.0 * 60.0 * 1000.0)) * perHourCharge;
    }

    /**
     * Short form for callers that are building neither metadata nor a form; both flags are false.
     */
    public ArrayList getRemovableFieldsForWorklogMeta(Long contractId,String moduleName)throws Exception {
		return getRemovableFieldsForWorklogMeta(contractId,moduleName,false,false);
	}
    /**
     * Returns the API field names the caller should remove from a worklog response or its
     * metadata, based on the contract, the plan type and the user's permissions. The list can hold
     * duplicates (owner_cost can come from two branches); callers only remove keys, so a repeat
     * does no harm.
     */
    public ArrayList getRemovableFieldsForWorklogMeta(Long contractId, String moduleName, boolean isForMeta, boolean isForForm) throws Exception {
        ArrayList returnList = new ArrayList();
		boolean nonCPHWL;
		if(contractId != null){
			// A worklog counts as non-hour-based (nonCPHWL) when its contract's plan is incident
			// based, and also when there is no contract at all.
			nonCPHWL = MSPBillingUtil.getInstance().isIncidentBasedServicePlan(MSPBillingUtil.getInstance().getPlanType(contractId)) ? true :false;
		}
		else{
			nonCPHWL=true;
		}
        Boolean allowContractHandling = MSPBillingUtil.getInstance().allowContractHandlingForModule(moduleName, contractId, null);
        returnList.add("additional_cost_items_conf");
        // The contract picker is hidden when contract handling is off for the module, when the
        // user may not view the billing contract, or when a form is being built for a
        // non-hour-based worklog.
        if (!allowContractHandling || !MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract() || ((isForMeta && isForForm) && nonCPHWL)) {
            returnList.add("accountcontract");
        }
		// When marking worklogs billed and paid is turned off, billed_through and is_paid are
		// always hidden. billing_status is also hidden on forms, and for users who lack permission
		// to mark a worklog billed.
		if(!MSPBillingUtil.getInstance().canMarkWorklogBilledAndPaid()){
			returnList.add("billed_through");
			returnList.add("is_paid");
            if(isForForm || !MSPDeskUtil.getInstance().hasPermissionToMarkAWorklogBilled()) {
                returnList.add("billing_status");
            }
		}
        // Billable time follows the same three conditions as the contract picker, except that the
        // view check is the role-based isUserAllowedToViewBillableTime.
        if (!allowContractHandling || !isUserAllowedToViewBillableTime() ||((isForMeta && isForForm)&& nonCPHWL)) {
            returnList.add("billable_time");
        }
        if (contractId != null) {
            if(isForMeta){
                returnList.addAll(NO_CONTRACT_WORKLOG_FIELDS);
            }
            if (!MSPBillingUtil.getInstance().isAllowedToViewTotalCost()) {
                returnList.add("total_cost");
                returnList.add("owner_cost");
				returnList.add("operational_cost");
				returnList.add("non_operational_cost");
				returnList.add("weekend_cost");
				returnList.add("holiday_cost");
            }
            // Incident-based contracts never show the hourly split fields. In metadata they also
            // hide is_billable.
            if (MSPBillingUtil.getInstance().isIncidentBasedServicePlan(MSPBillingUtil.getInstance().getPlanType(contractId))) {
                returnList.addAll(CPH_WORKLOG_FIELDS);
				if(isForMeta){
					returnList.add("is_billable");
				}
            }
            if (!MSPBillingUtil.getInstance().isAllowTechAddCharges(contractId)) {
                returnList.add("additional_cost_items");
            }

        } else {
			returnList.addAll(CPH_WORKLOG_FIELDS);
            returnList.add("additional_cost_items");
        }

        return returnList;
    }

    /**
     * Always returns false, so isUserAllowedToViewBillableTime always goes on to its
     * configuration-based checks.
     */
    public boolean isUserAllowedToSetBillableTime() throws Exception{
		return false;
		
    }

	/**
	 * Reads the RolesToViewBillableTime setting. A missing value denies, and "All technicians"
	 * allows any technician. Any other value is treated as a comma-separated role list: for
	 * example, "RoleA,RoleB" allows a user holding either role, and the loop stops at the first
	 * match.
	 */
	public boolean isUserAllowedToViewBillableTime() throws Exception{
		if(isUserAllowedToSetBillableTime()) {
			return true;
		}
		
		String rolesToViewBillableTime = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("WorkLog", "RolesToViewBillableTime");
		
		if(rolesToViewBillableTime == null) {
			return false;
		}
		
		if("All technicians".equals(rolesToViewBillableTime)){
			if(ServiceDeskUtil.getInstance().isTechnician()) {
				return true;
			}
			return false;
		}
		
		List<String> roles = Arrays.asList(rolesToViewBillableTime.split(","));
		
		Iterator rolesItr = roles.iterator();
		
		while(rolesItr.hasNext()) {
			if(ServiceDeskUtil.getInstance().isUserContainsRole(String.valueOf(rolesItr.next()))) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Allows a change when at least one of three cases holds. The case checks are joined by || and
	 * the pairs inside are joined by &&. The first case is that the diff touches billing_status.
	 * The second is that the MarkAsFreezed setting is "PAID" and the diff touches is_paid. The
	 * third is that is_paid is the only key tracked on the bean. Whatever the case, marking billed
	 * and paid must be enabled globally first.
	 */
	public boolean isMarkAsBilledAllowed(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        MSPWorklogBean mspBean = (MSPWorklogBean) currentBean;

        if(!MSPBillingUtil.getInstance().canMarkWorklogBilledAndPaid()) {
			return false;
		}

        if(diff != null && diff.containsKey("billing_status")
        || "PAID".equalsIgnoreCase((String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("WorkLog", "MarkAsFreezed")) && diff != null && diff.containsKey("is_paid") || (mspBean.getTrackedJSONKeys().size() == 1 && mspBean.getTrackedJSONKeys().contains("is_paid"))){
            return true;
        }

        return false;
    }
	/**
	 * Whitelist of the only worklog fields an account manager keeps in metadata;
	 * handleMetaInfoForMSP removes every other field for that role.
	 */
	public ArrayList getFieldsForAccManager() throws Exception{
            ArrayList returnList = new ArrayList();
            returnList.add("id");
            returnList.add("owner");
            returnList.add("time_spent");
            returnList.add("description");

            returnList.add("start_time");
            returnList.add("end_time");
            returnList.add("operational_time_spent");
            returnList.add("non_operational_time_spent");
            returnList.add("weekend_time_spent");
            returnList.add("holiday_time_spent");
            returnList.add("worklog_type");
            returnList.add("created_time");
            returnList.add("created_by");

            return returnList;
	}

	
	/**
	 * True only for requesters, judged by the current user id.
	 */
	public boolean isUserRestrictedToViewOnlyBillableTime() throws Exception{
		if(MSPUserAdminUtil.getInstance().isRequester(ServiceDeskUtil.getInstance().getUserId())) {
			return true;
		}
		
		return false;
	}
        /**
         * Writes the given charge ids to a tab-separated IIF file under ../IIF_File, with one
         * TIMEACT line per charge. It returns the file's base name when rows were found and
         * "empty" when none were, and in both cases the file is created. If the folder cannot be
         * made, it returns "false". Each id string must parse as a Long, or NumberFormatException
         * is thrown before any file is touched.
         */
        public String generatingIIFFile(Long loggedInuserID,String[] billableIDs, com.adventnet.servicedesk.utils.SDResourceBundle bnd) throws Exception  {
            Writer output = null;
			Long[] billIDs = new Long[billableIDs.length];
	        for (int i = 0; i < billableIDs.length; i++) {
	            billIDs[i] = Long.valueOf(billableIDs[i]);
	        }
            DateFormat dateFormat1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Calendar cal = Calendar.getInstance();
            String dateTimeFName=dateFormat1.format(cal.getTime());
            // Slashes, spaces and colons become underscores, so the timestamp is all digits and
            // underscores and can be used as a file name.
            dateTimeFName=dateTimeFName.replaceAll("/", "_");
            dateTimeFName=dateTimeFName.replaceAll(" ", "_");
            dateTimeFName=dateTimeFName.replaceAll(":", "_");
            new File("../IIF_File").mkdir();
            File file1 = new File("../IIF_File");
            boolean exist = file1.exists();
            if(exist) {
                File file = new File("../IIF_File/"+dateTimeFName+".iif");
                output = new BufferedWriter(new FileWriter(file));
            

                // Joins each charge to its request, its worklog type and its task link so all of
                // them can be loaded in a single query; the rows below are still enriched through
                // separate lookups.
                SelectQueryImpl sq = new SelectQueryImpl(new Table("ChargesTable"));
                String[] joinCol1 = {"CHARGEID"};
                String[] joinCol2 = {"CHARGEID"};
                Join j = new Join("ChargesTable", "WorkOrderToCharge", joinCol1, joinCol2, 1);
                sq.addJoin(j);
                String[] joinCol11 = {"CHARGEID"};
                String[] joinCol21 = {"WORKLOGTYPEID"};
                Join j1 = new Join("ChargesTable", "WorkLogTypeDefinition", joinCol11, joinCol21, 1);
                sq.addJoin(j1);
                sq.addJoin(new Join("ChargesTable", "TaskToCharge", new String[] {"CHARGEID"},new String[] { "CHARGEID"}, 1));
                Criteria c1 = new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), billIDs, 8);
                sq.setCriteria(c1);
                sq.addSelectColumn(Column.getColumn("ChargesTable", "*"));
                sq.addSelectColumn(Column.getColumn("WorkOrderToCharge", "*"));
                sq.addSelectColumn(Column.getColumn("TaskToCharge", "*"));
                sq.addSelectColumn(Column.getColumn("WorkLogTypeDefinition", "WORKLOGTYPEID"));
                sq.addSelectColumn(Column.getColumn("WorkLogTypeDefinition", "NAME"));
                DataObject reqChargesDO = ResourcesUtil.getInstance().getPersistenceLite().get(sq);
                Iterator it = reqChargesDO.getRows("ChargesTable");
                // The header line is written before the emptiness check, so an "empty" result
                // still leaves a file that holds just this header.
                output.write("\"!TIMEACT\"\t\"DATE\"\t\"JOB\"\t\"EMP\"\t\"ITEM\"\t\"DURATION\"\t\"NOTE\"\t\"BILLINGSTATUS\"\n");
                if (!reqChargesDO.isEmpty() && reqChargesDO != null) {

                    while (it.hasNext()) {

                        Row reqCHRow = (Row) it.next();
                        Long reqChID = (Long) reqCHRow.get("CHARGEID");
                        Long date = (Long) reqCHRow.get("CREATEDTIME");
                        Long ownID = (Long) reqCHRow.get("TECHNICIANID");
                        Long mm = (Long) reqCHRow.get("TIMESPENT");
                        Long worklogTypeID = (Long) reqCHRow.get("WORKLOGTYPEID");

                        String dateFormat = "";
                        String fmt = "MM/dd/yyyy";
                        if (date != null) {
                            SimpleDateFormat formatter = new SimpleDateFormat(fmt, Locale.US);
                            Date theCreatedDate = new Date(date.longValue());
                            dateFormat = formatter.format(theCreatedDate);
                        }
                        // Formats the time spent as hours and remaining minutes. For example,
                        // 5,400,000 ms gives 1 hour, then 90 - 60 = 30 minutes, which prints as
                        // "01:30". Hours beyond 99 simply widen the field.
                        String timeToComplete = String.format("%02d:%02d",
                                TimeUnit.MILLISECONDS.toHours(mm),
                                TimeUnit.MILLISECONDS.toMinutes(mm) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mm)));

                        Criteria crite = new Criteria(Column.getColumn("TaskToCharge", "CHARGEID"), reqChID, 0);
                        Long taskid = (Long) DBUtilities.getInstance().getResultObject("TaskToCharge", crite, "TASKID");

                        crite = new Criteria(Column.getColumn("WorkOrderToCharge", "CHARGEID"), reqChID, 0);
                        Long woID = (Long) DBUtilities.getInstance().getResultObject("WorkOrderToCharge", crite, "WORKORDERID");
                       
						String title = "";
                        Long id = null;
                        String module = "Request";
                        // A charge linked to a task is labelled with the task's title and id.
                        // Otherwise it falls back to the request's title and id.
                        if (taskid != null) {
                            module = "Task";
                            title = (String) DBUtilities.getInstance().getResultObject("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskid, 0), "TITLE");
                            id = taskid;
                        } else {

                            Criteria reqTitleCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0);
                             title = (String) DBUtilities.getInstance().getResultObject("WorkOrder", reqTitleCrit, "TITLE");
                            id = woID;
                        }
                        String worklogtypename = "";

                        if (worklogTypeID != null) {
                            Criteria worklogType = new Criteria(Column.getColumn("WorkLogTypeDefinition", "WORKLOGTYPEID"), worklogTypeID, 0);
                            worklogtypename = (String) DBUtilities.getInstance().getResultObject("WorkLogTypeDefinition", worklogType, "NAME");
                        }

                       

                        // The account comes from the request's account mapping even for task
                        // charges, because woID is looked up for every charge. With no mapping,
                        // the JOB column stays empty.
                        Criteria cust_Req_Crit = new Criteria(Column.getColumn("WorkOrderAccountMapping", "WORKORDERID"), woID, 0);
                        Long accID = (Long) DBUtilities.getInstance().getResultObject("WorkOrderAccountMapping", cust_Req_Crit, "ACCOUNTID");
                        String accName = "";
                        if (accID != null) {
                            Criteria accountCrit = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accID, 0);
                            accName = (String) DBUtilities.getInstance().getResultObject("AccountDefinition", accountCrit, "ORG_NAME");
                        }


                        Criteria aaaCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), ownID, 0);
                        String supName = (String) DBUtilities.getInstance().getResultObject("AaaUser", aaaCrit, "FIRST_NAME");
                        // Builds the NOTE column, e.g. "TaskID:42 Fix printer" or "RequestID:7 New
                        // laptop". The null check on taskid decides which prefix is used.
                        String qbNote = module + "ID:" + id + " " + title;


                        // Columns follow the header order. Every value is quoted except the
                        // trailing BILLINGSTATUS, which is always the literal 1.
                        output.write("\"TIMEACT\"" + "\t" + "\"" + dateFormat + "\"\t\"" + accName + "\"\t\"" + supName + "\"\t\"" + worklogtypename + "\"\t\"" + timeToComplete + "\"\t\"" + qbNote + "\"\t1" + "\n");

                    }
                    output.close();
                    return dateTimeFName;
                } else {
                    output.close();
                    return "empty";
                }
            }else
            {
                return "false";
            }
           
        }
		/**
		 * Returns CREATEDTIME from the first ChargesTable row whose CHARGEID equals the worklog
		 * id.
		 */
		public Long getWorkLogCreationTime(Long workLogId) throws Exception {
			Column col = Column.getColumn("ChargesTable", "CHARGEID");
			Criteria crt = new Criteria(col, workLogId, 0);
			DataObject DO = ResourcesUtil.getInstance().get("ChargesTable", crt);
			Row row1 = DO.getFirstRow("ChargesTable");
			return (Long) row1.get("CREATEDTIME");
		}
		/**
		 * Maps active worklog type id to name.
		 */
		public HashMap getAllWorkLogTypes() throws Exception {
			return getWorkLogTypes("ALL_ACTIVE_WORKLOGTYPES");
		
		}
		/**
		 * Maps worklog type name to id, including deleted types.
		 */
		public HashMap getAllWorkLogTypesRevMap() throws Exception {
			return getWorkLogTypes("ALL_WORKLOGTYPES_NAME_ID_MAP");
		}
		/**
		 * Read-through cache shared by both maps. A miss on either key rebuilds both, and the
		 * lookup is then repeated.
		 */
		public HashMap getWorkLogTypes(String cacheTableName) throws Exception {
			HashMap allTypesMap = (HashMap) CacheUtil.getFromCache(cacheTableName);
			
			if (allTypesMap == null) {
				generateWorkLogTypeMap();
				return (HashMap) CacheUtil.getFromCache(cacheTableName);
			} else {
				return allTypesMap;
			}
		}
		
		/**
		 * Builds both worklog type maps in one pass ordered by NAME, and caches them against the
		 * WorkLogTypeDefinition table. LinkedHashMap keeps that name order for callers. If two
		 * types share a name, the later row overwrites the earlier one in the name-to-id map.
		 */
		public void generateWorkLogTypeMap() throws Exception {
			SelectQuery query = new SelectQueryImpl(Table.getTable("WorkLogTypeDefinition"));
			query.addSelectColumn(Column.getColumn("WorkLogTypeDefinition", "*"));
			query.addSortColumn(new SortColumn(Column.getColumn("WorkLogTypeDefinition", "NAME"), true));
			DataObject workLogTypeDO = DataAccessUtil.getInstance().get(query);
			Iterator wLogTypeRows = workLogTypeDO.getRows("WorkLogTypeDefinition");
			ArrayList tableNames = new ArrayList();
			tableNames.add("WorkLogTypeDefinition");
			Long typeId = null;
			String typeName = null;
			Row typeRow = null;
			HashMap allRevTypesMap = new LinkedHashMap();
			HashMap allActiveMap = new LinkedHashMap();
			
			if (wLogTypeRows.hasNext()) {
				while (wLogTypeRows.hasNext()) {
					typeRow = (Row) wLogTypeRows.next();
					typeId = (Long) typeRow.get("WORKLOGTYPEID");
					typeName = (String) typeRow.get("NAME");
					Boolean isDeleted = (Boolean) typeRow.get("ISDELETED");
					allRevTypesMap.put(typeName, typeId);
					
					// A null ISDELETED counts as active; only an explicit true leaves the type out
					// of the active map.
					if(!(isDeleted != null && isDeleted)) {
						allActiveMap.put(typeId, typeName);
					}
				}
			}
			
			CacheUtil.addToCache("ALL_ACTIVE_WORKLOGTYPES", allActiveMap, tableNames);
			CacheUtil.addToCache("ALL_WORKLOGTYPES_NAME_ID_MAP", allRevTypesMap, tableNames);
		}
		
		/**
		 * A null worklog id returns false without looking anything up. Otherwise the worklog
		 * counts as frozen when its timesheet is submitted or approved.
		 */
		public boolean checkTimeSheetFreezed(Long worklogId) throws Exception{

	        Boolean isFreeze=false;
	            if(worklogId!=null){

	                Long chargeTimesheetId = TimesheetUtil.getInstance().getWorklogTimesheetId(worklogId);
					isFreeze = TimesheetUtil.getInstance().checkIsTimesheetSubmittedOrApproved(chargeTimesheetId);
					
	            }
	        

	        return isFreeze;
	    }
    /**
     * Any worklog tied to a contract may have no time entry; without a contract, the rule from
     * WorklogUtil applies.
     */
    @Override
    public Boolean isNullTimeEntryAllowed(EntityBeanObject currentBean) {
        MSPWorklogBean mspBean = (MSPWorklogBean) currentBean;
        if(mspBean.getContractID() != null) {
            return true;
        }

        return super.isNullTimeEntryAllowed(currentBean);
    }

	/**
	 * Account managers holding the ViewWorkLog role are allowed only read (GET) calls, and only
	 * with no convenience operation or with _links, summary or metainfo.
	 */
	public boolean isAccManagerAllowedForOperation(EntityOperation operationToCheck, String convenienceOperationName) throws Exception {
	return (ServiceDeskUtil.getInstance().isUserContainsRole("ViewWorkLog") && operationToCheck == EntityOperation.GET && ("_links".equals(convenienceOperationName) || "summary".equals(convenienceOperationName) || convenienceOperationName == null || "metainfo".equals(convenienceOperationName)));	
	}


	/**
	 * Create path: stale billing rows are removed first, then the cost row is filled. The order
	 * matters because handleBillingRows updates WorkLogCharges only if it is still present.
	 */
	public void handleConvertToDOForMSP(APIRequest apiRequest, DataObject dob) throws Exception {
		deleteBillingRows(apiRequest, dob);
		handleBillingRows(apiRequest, dob);
	}

	/**
	 * Edit path; it runs the same two steps in the same order as the create path.
	 */
	public void handleUpdateDOForEditForMSP(APIRequest apiRequest, DataObject dob) throws Exception {
		deleteBillingRows(apiRequest, dob);
		handleBillingRows(apiRequest, dob);
	}

	/**
	 * Removes rows from the pending DataObject that no longer fit the bean's contract state. Only
	 * the first row of each table is deleted.
	 */
	private void deleteBillingRows(APIRequest apiRequest, DataObject dob) throws Exception {

		MSPWorklogBean mspBean = (MSPWorklogBean) apiRequest.inputData.getCurrentBeanObject();
		Long contractId = mspBean.getContractID();
		Long worklogId = mspBean.getId();

		// DiffRequestCharges is dropped when there is no contract, when the worklog is not
		// billable, or when the plan is incident based. The contract link and the charge row are
		// dropped only when there is no contract.
		if(contractId == null || !mspBean.isBillable() || MSPBillingUtil.getInstance().isIncidentBasedServicePlan(MSPBillingUtil.getInstance().getPlanType(contractId))) {
			if(contractId == null){
				if (dob.containsTable("WorklogToContract")) {
		            dob.deleteRow(dob.getFirstRow("WorklogToContract"));
		        }

		        if (dob.containsTable("WorkLogCharges")) {
		            dob.deleteRow(dob.getFirstRow("WorkLogCharges"));
		        }
			}
			if (dob.containsTable("DiffRequestCharges")) {
		            dob.deleteRow(dob.getFirstRow("DiffRequestCharges"));
		        }
		}

		// On update, when technicians may not add charges under this contract, the worklog's
		// AddRequestCharges rows are deleted with a separate delete call rather than through dob.
		if (apiRequest.operation.equals(EntityOperation.UPDATE) && !MSPBillingUtil.getInstance().isAllowTechAddCharges(contractId)) {
           Criteria crit = new Criteria(new Column("AddRequestCharges", "REQUESTCHARGEID"), worklogId, 0);
           com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().delete(crit);
        }
	}

	/**
	 * Copies the bean's tech and other charges into the WorkLogCharges row; TOTALCOST is their
	 * sum, e.g. 80.0 + 20.0 = 100.0. Nothing happens without a contract or without that table.
	 */
	private void handleBillingRows(APIRequest apiRequest, DataObject dob) throws Exception {
		MSPWorklogBean mspBean = (MSPWorklogBean) apiRequest.inputData.getCurrentBeanObject();
		Long contractId = mspBean.getContractID();

		if(contractId != null && dob != null && dob.containsTable("WorkLogCharges")) {
			Row wlCostRow = dob.getFirstRow("WorkLogCharges");
			wlCostRow.set("WORKLOGCOST", mspBean.getTechCharge());
			wlCostRow.set("ADDITIONALCOST", mspBean.getOtherCharge());
			wlCostRow.set("TOTALCOST", mspBean.getTechCharge() + mspBean.getOtherCharge());
			dob.updateRow(wlCostRow);
		}
	}

	/**
	 * Adjusts worklog metadata in place and returns it. In form context it sets contract-driven
	 * defaults, read-only and mandatory flags; in every context it then removes fields the user
	 * must not see. The module name stays null when the path starts at worklogs.
	 */
	public org.json.JSONObject handleMetaInfoForMSP(APIRequest apiRequest, JSONObject metaInfo) throws Exception {
		 String moduleName = null;
		 if (!"worklogs".equals(apiRequest.firstTokenInPath)) {
	                    moduleName = apiRequest.navigationInfo.getParentEntity().getName();
	           }
		 ArrayList removableList = null;
		 JSONObject fields = metaInfo.getJSONObject("fields");
       // Form metadata only: is_billable defaults to billable unless the DefaultNonBillable
       // setting is on, and it is read-only for users who may not change it.
       if (apiRequest.inputData.getContextParam() != null && apiRequest.inputData.getContextParam().equals("form")) {
                   		JSONObject isBillableField = fields.getJSONObject("is_billable");
                        isBillableField.put("default_value", !ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("WorkLog", "DefaultNonBillable"));
                        isBillableField.put("read_only", !MSPDeskUtil.getInstance().canModifyIsBillableWorkLogField());
                        Long contractId = null;
                        Long worklogId = apiRequest.entityId;
                        MSPBillingUtil.getInstance().canAllowTaskWorklogBilling(null, worklogId);
                        if (MSPBillingUtil.getInstance().allowContractHandlingForModule(moduleName, null, worklogId)) {
                            Long requestId = null;
                            // For request tasks the request id sits one level up, in the
                            // grandparent of the navigation path.
                            if ("request_task".equals(moduleName)) {
                                requestId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
                            } else {
                                requestId = apiRequest.navigationInfo.getParentId();
                            }

                            JSONObject firstRespField = fields.getJSONObject("mark_first_response");
                            firstRespField.put("default_value", MSPDeskUtil.getInstance().isFirstRespChecked("WorklogAddition"));
                            // An existing worklog uses its own contract. A new one takes the
                            // request's contract, and a value of 0 from getContractId is treated
                            // as no contract.
                            if (worklogId != null) {
                                contractId = MSPBillingUtil.getInstance().getContractIdFromChargeId(worklogId);
                            } else if (MSPBillingUtil.getInstance().getContractId(requestId) != 0) {
                                contractId = MSPBillingUtil.getInstance().getContractId(requestId);
                            }

                        JSONObject contractField = fields.getJSONObject("accountcontract");

						// Expects start_time and end_time in fields with an end default already
						// present; see addDefaultValueForStartTime.
						getInstance().addDefaultValueForStartTime(fields, requestId, worklogId);

                            if(contractId!= null){
								
								// total_cost is added as a read-only, non-form field here;
								// getRemovableFieldsForWorklogMeta removes it again later for
								// users who may not view totals.
								JSONObject totalCostMeta = new JSONObject();
								totalCostMeta.put("display_key", "sdp.common.worklogattribute.total_charge");
					   		    totalCostMeta.put("read_only", true);
					   		    totalCostMeta.put("form_field", "false");
					   		    totalCostMeta.put("type","double");
					   		    fields.put("total_cost", totalCostMeta);
					   		    
                                JSONObject contractInfo = new JSONObject();
                                contractInfo.put("currency", MSPBillingUtil.getInstance().getContractCurrency(contractId));
                                getInstance().addDefaultValueForAccountContract(contractField, contractId);
                                // A request that is not billable forces the is_billable default to
                                // false, overriding the global default set above.
                                if(!MSPBillingUtil.getInstance().isBillable(requestId)) {
                                     isBillableField.put("default_value", false);
                                }
                                ServicePlanDetails spDetails = MSPBillingUtil.getInstance().getServicePlan(MSPBillingUtil.getInstance().getServicePlanIdFromContId(contractId));
                                // Only "Charge Per Hour" plans are reported as Hour Based, and
                                // every other plan type as Incident Based. The four time-split
                                // fields become read-only unless the plan allows changing time.
                                if("Charge Per Hour".equals(spDetails.getPlanType())) {
                                    contractInfo.put("contract_type", "Hour Based");
                                    boolean overWriteTime = spDetails.getAllowTimeModify();
                                     if(!overWriteTime){
                                         JSONObject operTimeField = fields.getJSONObject("operational_time_spent");
                                         JSONObject nonOperTimeField = fields.getJSONObject("non_operational_time_spent");
                                         JSONObject weekendTimeField = fields.getJSONObject("weekend_time_spent");
                                         JSONObject holidayTimeField = fields.getJSONObject("holiday_time_spent");
                                         operTimeField.put("read_only",true);
                                         nonOperTimeField.put("read_only",true);
                                         weekendTimeField.put("read_only",true);
                                         holidayTimeField.put("read_only",true);
                                     }
                             }else{
                                      contractInfo.put("contract_type", "Incident Based");
                          }
								// The contract field stays editable only when the user may
								// associate contracts, changing the contract per worklog is
								// allowed, and the plan is not incident based.
								if(MSPDeskUtil.getInstance().hasPermissionToAssociateContract() && MSPDeskUtil.getInstance().canChangeContractAtWorklogLevel()) {
	                                if (MSPBillingUtil.getInstance().isIncidentBasedServicePlan(spDetails.getPlanType()))
	                                {
	                                    contractField.put("read_only", true);
	                                }
                                }
                                else{
                                        contractField.put("read_only", true);
                                }
                                metaInfo.put("contractInfo", contractInfo);
                            }
                            // Replaces the additional_cost_items field definition with one that
                            // holds only its display key whenever technicians may add charges
                            // under this contract; the removal list spares it in that case.
                            if (MSPBillingUtil.getInstance().isAllowTechAddCharges(contractId)) {
								JSONObject addCostMeta = new JSONObject();
								addCostMeta.put("display_key", "sdp.msp.bill.additional.cost");
                              fields.put("additional_cost_items",addCostMeta);
                            }

                        }
                        // An existing worklog's whole form becomes read-only for account managers
                        // and for worklogs that are already frozen.
                        if(worklogId != null && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager") || MSPBillingUtil.getInstance().isWorkLogFreezed(worklogId))){
                              metaInfo.put("read_only",true);
                        }
						// The worklog type setting is only consulted when the feature is enabled
                        if(FeatureConfigurator.IS_WORKLOG_TYPE_MANDATORY_ENABLED && isWorkLogTypeMandatory()){
                        	JSONObject wlTypeObj = fields.getJSONObject("worklog_type");
                        	wlTypeObj.put("mandatory",true);
                        }

                    // The form path uses the contract found above, so contract-specific removals
                    // apply. The non-form path passes no contract, so the hour-based fields and
                    // additional cost items are always removed there.
                    removableList = getInstance().getRemovableFieldsForWorklogMeta(contractId, moduleName, true, true);
                    } else {
                    removableList = getInstance().getRemovableFieldsForWorklogMeta(null, moduleName, true, false);
                    JSONObject isBillableField = fields.getJSONObject("is_billable");
                    isBillableField.remove("sortable");
                }
                // For account managers every field outside getFieldsForAccManager is added to the
                // removal list. The copy keeps removeAll on its key set from changing fields
                // itself.
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
                                            ArrayList allowedFields = getInstance().getFieldsForAccManager();
                                            JSONObject clonedJson = new JSONObject(fields.toMap());
                                            Set<String> clonedFields = clonedJson.keySet();
                                            clonedFields.removeAll(allowedFields);
                                            removableList.addAll(clonedFields);
                                    }
                                    // Removal runs last, so fields added above, such as
                                    // total_cost, are still removed when the list names them. Keys
                                    // that are not present are ignored.
                                    for (int i = 0; i < removableList.size(); i++) {
                                            fields.remove((String) removableList.get(i));
                                        }
		 return metaInfo;                            
	}

		/**
		 * Returns a new MSP-specific rule validator for each call, bound to the given entity, bean
		 * and rule context.
		 */
		public RuleValidator getRuleValidator(Entity entityForRule, EntityBeanObject currentBean, String ruleContext) {

		return new MSPWorklogRuleValidator(entityForRule, currentBean, ruleContext);

		}

		/**
		 * Fetches, through the internal list API as the current user, at most the first 100
		 * worklogs of a request. The result is null when the response has no worklogs array.
		 */
		public JSONArray getWorklogList (Long workorderId) throws Exception {
		String url="/requests/"+workorderId+"/worklogs";
		NavigationInfo nav=SDPAPIUtil.getNavigationInfo(url);
		JSONObject input=new JSONObject();
		JSONObject listinfo=new JSONObject().put("row_count",100).put("start_index",1);
		input.put("list_info",listinfo);
		
		APIRequest resultRequest = SDPAPIUtil.invokeListAPICall("request_worklog", input, nav, url, null, MDHThreadLocal.getUserId(), false, false, null, null,null, true);
		// A failed call takes its JSON from the request's own error result rather than from
		// result.er.
		JSONObject json = SDPAPIUtil.isAPICallSuccessfull(resultRequest)? ((JSONObject) resultRequest.result.er.getResultJSON(EntityOperation.GET)):((JSONObject) resultRequest.er.getResultJSON(EntityOperation.GET));
		JSONArray worklogs= json.optJSONArray("worklogs");
		return worklogs;
		}
		/**
		 * Reads the Mandate_WorklogType setting under Worklog; handleMetaInfoForMSP consults it
		 * only when the feature flag is on.
		 */
		public Boolean isWorkLogTypeMandatory ()throws Exception{
		return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Worklog","Mandate_WorklogType");
		}

		/**
		 * Only the three billing columns in worklog history need the mark-as-billed permission;
		 * every other operation or column is allowed.
		 */
		public boolean hasBillingFieldsPermissionForHistoryView(String operationName, String fieldOrColumnName) throws Exception {
		if (operationName.contains("worklog") && (fieldOrColumnName.equals("Billingstatus") || fieldOrColumnName.equals("Billedthrough") || fieldOrColumnName.equals("Billpaid"))) {
		return  (MSPDeskUtil.getInstance().hasPermissionToMarkAWorklogBilled()) ;
		}
		return true;
		}


		/**
		 * For the billed_through lookup, two conditions on BILLINGMODENAME, one against "Job
		 * Sheet" and one against "Contract", are ANDed onto the incoming criteria, or used alone
		 * when it is null. Every other field's criteria are returned unchanged.
		 */
		public Criteria handleReferEntityCriteriaForMSP(Criteria criteria,Entity referEnt, Long referringEntityId, Field referringField, Object referEntData,
    Object currentValueInDB, ArrayList<Join> joins,APIRequest apiRequest) throws Exception{


        if("billed_through".equals(referringField.getName())) {
            Criteria modCrit = null;
            modCrit = new Criteria(Column.getColumn("WorklogBillingMode", "BILLINGMODENAME"), "Job Sheet", 1);
            modCrit = modCrit.and(new Criteria(Column.getColumn("WorklogBillingMode", "BILLINGMODENAME"), "Contract", 1));

            if(criteria != null) {
                criteria = criteria.and(modCrit);
            } else {
                criteria = modCrit;
            }

        }
            return criteria;
        }

		/**
		 * Denies lookups through billed_through or billing_status when the MarkAsBilledAndPaid
		 * setting is off or the user may not mark worklogs billed; everything else is allowed.
		 */
		public boolean handleIsAuthorizedForMSP(AuthInfo info, org.json.JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception{
            if (info.referringField != null &&  ("billed_through".equals(info.referringField.getName()) || "billing_status".equals(info.referringField.getName()))
                && (!ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Worklog", "MarkAsBilledAndPaid") || !MSPDeskUtil.getInstance().hasPermissionToMarkAWorklogBilled())) {
                  return false;
            }
            return true;
        }
		
		/**
		 * Compares the billable flags of the two beans by value with equals, so two separate
		 * Boolean objects holding the same value count as unchanged.
		 */
		public boolean getIsWorklogBillabilityChanged(WorklogBean oldBean,WorklogBean newBean)throws Exception{
		    MSPWorklogBean mspOldBean=(MSPWorklogBean) oldBean;
		    MSPWorklogBean mspNewBean=(MSPWorklogBean) newBean;
		    if(!mspOldBean.isBillable().equals(mspNewBean.isBillable()))
		    {
		      return true;
		  }
		  return false;
		  }
		
}
