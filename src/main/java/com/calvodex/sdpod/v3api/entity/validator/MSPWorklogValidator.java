/*
 * Validates and fills in worklog beans for MSP service plans on API add and update, extending the
 * generic worklog validator with contract and billing rules. validate rejects updates to frozen
 * worklogs, and doFieldValidation sets billing defaults, picks the worklog's contract from the
 * owning request and enforces permission and plan restrictions. handleTimeFields derives
 * per-category and billable times for "Charge Per Hour" contracts, and calculateTotalCharge turns
 * those times into costs. isTimeCalculationNeeded forces time recalculation for hourly and
 * incident-based plans. All of them read the parent entity and request id from the shared
 * APIContext navigation info, so that context must be set for the current request.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.CostDetails;
import com.adventnet.mspdesk.util.CriteriaBasedBillingUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.SPBillRuleDetails;
import com.adventnet.mspdesk.util.ServicePlanDetails;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.BillingTimerUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorklogBean;
import com.calvodex.sdpod.v3api.bean.WorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Each override delegates to WorklogValidator, before or after its own work, so generic worklog
 * rules still apply and the MSP rules sit on top.
 */
@SuppressWarnings("unchecked")
public class MSPWorklogValidator extends WorklogValidator
{
    private static final Logger LOGGER = Logger.getLogger(MSPWorklogValidator.class.getName());

    /**
     * The entity passed here is the one later used through entity.getFieldByName to format time
     * values for display.
     */
    public MSPWorklogValidator(Entity entity)
    {
        super(entity);
    }

    /**
     * Only updates are checked for freezing; adds and other operations go straight to the base
     * validation. A frozen worklog may still be updated when MSPWorklogUtil judges the diff an
     * allowed mark-as-billed change; otherwise the update fails before any base validation runs.
     */
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
    {
        if(apiRequest.operation.equals(EntityOperation.UPDATE)){
            if (MSPBillingUtil.getInstance().isWorkLogFreezed(currentBean.getId()) && !MSPWorklogUtil.getInstance().isMarkAsBilledAllowed(diff, currentBean)) {
                throw new SDPAPIException("sdp.msp.worklog.freezed.error", 4002);
            }
           }
        return super.validate(diff, currentBean, apiRequest);
    }

    /**
     * Runs the MSP field rules in a fixed order: billable default and permission, billing status
     * permission and defaults, contract resolution from the request, contract-specific checks,
     * additional cost and worklog type checks, and only then the base field validation.
     */
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean)
            throws Exception
    {
        // The parent entity name decides whether contract handling applies and whether the request
        // id sits one or two navigation levels up.
        NavigationInfo navigationInfo = APIContext.getNavigationInfo();
        String parentEntityName = navigationInfo.getParentEntity().getName();
        MSPWorklogBean mspBean = (MSPWorklogBean) currentBean;
        Long contractId = mspBean.getContractID();
        
        // The default billable flag is true unless the WorkLog/DefaultNonBillable global setting
        // is on. It both fills a missing value and sets the value a user without permission may
        // send.
        Boolean isBillableDefVal = true;
        if(ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("WorkLog","DefaultNonBillable")) {
        	isBillableDefVal = false;
        }
          
        // Grouping here is (ADD and value differs from default) or is_billable in diff, all gated
        // by lacking permission. Example: with the default true and no permission, an add sending
        // false is rejected, an add sending true passes, and any update whose diff holds
        // is_billable is rejected.
        if(mspBean.isBillable() == null) {
        	mspBean.setIsBillalble(isBillableDefVal);
        }
        else if((!(MSPDeskUtil.getInstance().canModifyIsBillableWorkLogField())) && 
        	((apiRequest.operation.equals(EntityOperation.ADD)) && !(isBillableDefVal.equals(mspBean.isBillable())) || 
    		(diff != null && diff.containsKey("is_billable")))) 
        {
           throw new SDPAPIException("sdp.msp.worklog.isbillable.restriction",4014);
        }
 		
        // The check is on keys the client actually sent, not on their values, so sending the
        // current value unchanged is still rejected without the billed-and-paid permission.
        if (!MSPBillingUtil.getInstance().canMarkWorklogBilledAndPaid() && (mspBean.getTrackedJSONKeys().contains("is_paid") || mspBean.getTrackedJSONKeys().contains("billing_status") || mspBean.getTrackedJSONKeys().contains("billed_through"))) {
            throw new SDPAPIException("sdp.msp.worklog.billingstatus.restriction", 4002);
        }

        // A missing status is filled first so the comparisons below always have a status to test.
        if (mspBean.getBillingStatus() == null) {
            mspBean.setReferEntityID("billing_status", "billingstatus", MSPBillingUtil.NOT_BILLED);
        }
        // A not-billed worklog cannot keep a billing mode or stay paid, so both are cleared
        // whatever the client sent.
        if (mspBean.getBillingStatus().equals(MSPBillingUtil.NOT_BILLED)) {
            mspBean.setReferEntityID("billed_through", "worklog_billing_mode", null);
            mspBean.setIsPaid(false);
        }
        // A billed worklog with no mode gets the configured default mode.
        if (mspBean.getBillingStatus().equals(MSPBillingUtil.BILLED) && mspBean.getBilledThrough() == null) {
            mspBean.setReferEntityID("billed_through", "worklog_billing_mode", MSPBillingUtil.getInstance().getDefaultBillingMode());
        }
        // Contract resolution runs only when billing contracts apply to this parent module and the
        // bean's current contract.
        if (MSPBillingUtil.getInstance().allowContractHandlingForModule(parentEntityName, contractId, null))
        {
            // For a worklog under a request task, the owning request is found at the grandparent
            // navigation level rather than the parent.
            Long requestId = navigationInfo.getParentId();
            if ("request_task".equals(parentEntityName))
            {
                requestId = navigationInfo.getGrandParentInfo().getParentId();
            }

            // With the AUTO_START_AND_END_TIME setting on, true by default, a missing start time
            // becomes the last worklog time recorded on the request for this worklog id, and is
            // written back into the bean so later time calculations see it.
            Long startTime = mspBean.getStartTimeValue();
            if ((startTime == null) && (MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("WORKLOG", "AUTO_START_AND_END_TIME", true)))
            {
                startTime = BillingTimerUtil.getInstance().getLastWorkLogTime(requestId, mspBean.getId());
                mspBean.put("start_time",startTime);
            }

            
            // The worklog's contract is taken from the owning request; a request contract id of 0
            // is treated as no contract and clears the worklog's contract below.
            Long reqContractId = MSPBillingUtil.getInstance().getContractId(requestId);
            Long woAccountId = MSPDeskUtil.getInstance().getWOAccountId(requestId);
            {
              if (reqContractId != 0) {
                // Only hourly request contracts allow a different contract per worklog; any other
                // plan type forces the request's contract.
                if ("Charge Per Hour".equals(MSPBillingUtil.getInstance().getPlanType(reqContractId))) {
                  // With both the per-worklog contract feature and the permission, a client-given
                  // contract is kept only when valid for the request's account and also hourly;
                  // otherwise an add falls back to the request contract, which must be active, and
                  // an update keeps the stored contract.
                  if (MSPDeskUtil.getInstance().canChangeContractAtWorklogLevel()
                      && MSPDeskUtil.getInstance().hasPermissionToAssociateContract()) {
                    if (contractId != null
                        && MSPBillingUtil.getInstance().isValidContract(woAccountId, contractId)
                        && "Charge Per Hour".equals(MSPBillingUtil.getInstance().getPlanType(contractId))) {
                      mspBean.setAccountcontractID(contractId);
                    } else if (apiRequest.operation.equals(EntityOperation.ADD)) {
                      if (apiRequest.operation.equals(EntityOperation.ADD)
                          && !MSPBillingUtil.getInstance().isActiveContract(reqContractId)) {
                        throw new SDPAPIException("sdp.msp.worklog.api.request.contract.expiry.info",
                            4001);
                      }
                      mspBean.setAccountcontractID(reqContractId);
                    } else {
                        // The stored bean from the request's auth info supplies the contract the
                        // worklog had before this update.
                        MSPWorklogBean mspOldBean = (MSPWorklogBean) apiRequest.authInfo.oldBean;
                        mspBean.setAccountcontractID(mspOldBean.getContractID());
                    }
                  } else {
                    // Without the feature or permission, an add must use the request's active
                    // contract, while an update leaves whatever contract the bean already holds.
                    if (apiRequest.operation.equals(EntityOperation.ADD)
                        && !MSPBillingUtil.getInstance().isActiveContract(reqContractId)) {
                      throw new SDPAPIException("sdp.msp.worklog.api.request.contract.expiry.info", 4001);
                    }
                    if (apiRequest.operation.equals(EntityOperation.ADD)) {
                      mspBean.setAccountcontractID(reqContractId);
                    }
                  }
                } else {
                    mspBean.setAccountcontractID(reqContractId);
                }
              } else {
                  mspBean.setAccountcontractID(null);
              }
              // Contract rules run on the contract just resolved, so a worklog left with no
              // contract skips them.
              if(mspBean.getContractID() != null) {
                  // Other charges must stay zero under a contract; a non-zero amount fails on add,
                  // or on update only when other_cost is part of the diff.
                  if(!mspBean.getOtherCharge().equals(0.0)) {
                	   if(apiRequest.operation.equals(EntityOperation.ADD) || (diff != null && diff.containsKey("other_cost"))) {
                		   throw new SDPAPIException("sdp.msp.worklog.api.contract.othercharge.error",4014);
                	   }
                   }
                  // On a billable hourly contract, time_spent is derived from the time categories,
                  // so a user-given value is rejected.
                  if (("Charge Per Hour").equals(MSPBillingUtil.getInstance().getPlanType(mspBean.getContractID())) && mspBean.isBillable() && (mspBean.isUserGivenField("time_spent"))) {
                	  throw new SDPAPIException(4014, "time_spent");
                  }
                  // For incident-based plans the worklog's billable flag is overwritten with the
                  // request's billability, ignoring the client's value; other billable worklogs
                  // are marked to include non-operational hours.
                  if(MSPBillingUtil.getInstance().isIncidentBasedServicePlan(MSPBillingUtil.getInstance().getPlanType(mspBean.getContractID()))) {
                	  if(MSPBillingUtil.getInstance().isBillable(requestId)) {
                		  mspBean.setIsBillalble(true);
                	  }
                	  else {
                		  mspBean.setIsBillalble(false);
                	  }
                  }
                  else if(mspBean.isBillable()) {
                	  mspBean.setInclueNonOprHours(true);
                  }
                }
              
              // Checked only when non-operational or weekend time is non-zero. The site id is
              // looked up only under an MSP license, so elsewhere the site checks get null.
              if(((mspBean.getNonOperationalTimeInMilliSec() != null) && !(mspBean.getNonOperationalTimeInMilliSec().equals(0L))) ||  ((mspBean.getWeekendTimeInMilliSec() != null) && !(mspBean.getWeekendTimeInMilliSec().equals(0L))) ) {
	            	  Long siteId = null;
	              	  if(ServiceDeskUtil.isMSPLicense()) {
	              		 siteId = MSPDeskUtil.getInstance().getSiteForWorkOrder(requestId);
	              	  }
	              	  boolean isNonOpChanged = true;
	              	  boolean isWeekEndChanged = true;
	              	  // On add the diff is null and both fields count as changed; on update a
	              	  // field is checked only if it appears in the diff, so a stored value is not
	              	  // re-rejected after the site's hours change.
	              	  if(diff != null){
	              		  
	              		  if(!diff.containsKey("non_operational_time_spent")) {
	              			  isNonOpChanged = false;
	              		  }
	              		  if(!diff.containsKey("weekend_time_spent")) {
	              			  isWeekEndChanged = false;
	              		  }
	              	  }
	              	  if(isNonOpChanged || isWeekEndChanged){
		              	  boolean is24Hours = MSPWorklogUtil.getInstance().is24Hours(siteId);
		              	  boolean is7DaysWeek = MSPWorklogUtil.getInstance().is7DaysWeek(siteId);
	
		              	  // A site working 24 hours has no non-operational time, and a site
		              	  // working 7 days has no weekend time, so any non-zero value there is
		              	  // rejected.
		              	  if(isNonOpChanged && is24Hours &&  ((mspBean.getNonOperationalTimeInMilliSec() != null) && !(mspBean.getNonOperationalTimeInMilliSec().equals(0L)))) {
		              		  throw new SDPAPIException(4001,"non_operational_time_spent");
		              	  }
		              	  if(isWeekEndChanged && is7DaysWeek && ((mspBean.getWeekendTimeInMilliSec() != null) && !(mspBean.getWeekendTimeInMilliSec().equals(0L)))) {
		              		  throw new SDPAPIException(4001,"weekend_time_spent");
		              	  }
	              	  }
	              
              }	
            }
        }
        // Additional cost items are checked on add when present, or on update when they appear in
        // the diff, against the contract's setting for technician-added charges; the contract id
        // passed may be null when contract handling did not run.
        if((( apiRequest.operation.equals(EntityOperation.ADD) &&  currentBean.has("additional_cost_items") ) || ( diff != null && diff.containsKey("additional_cost_items") ) ) && !(MSPBillingUtil.getInstance().isAllowTechAddCharges(mspBean.getContractID()))) {
            throw new SDPAPIException("sdp.msp.worklog.api.contract.addCost.restriction", 4001);
        }
        // The type check runs last so contract errors are reported first.
        if (isTypeInvalid(mspBean)) {
            throw new SDPAPIException("sdp.worklog.worklogtype.mandatory.error", 4012);
        }

        return super.doFieldValidation(diff, apiRequest, currentBean);
    }

    /**
     * Base time handling runs first; afterwards, for contracts in a contract-handled module,
     * billable time is set, and for billable hourly contracts the per-category times and
     * time_spent are recomputed.
     */
    protected void handleTimeFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception
    {
        super.handleTimeFields(diff, currentBean);
        NavigationInfo navigationInfo = APIContext.getNavigationInfo();
        String parentEntityName = navigationInfo.getParentEntity().getName();
        MSPWorklogBean mspBean = (MSPWorklogBean) currentBean;
        Long contractId = mspBean.getContractID();
        if (MSPBillingUtil.getInstance().allowContractHandlingForModule(parentEntityName, contractId, null))
        {
            Long requestId = navigationInfo.getParentId();
            if ("request_task".equals(parentEntityName))
            {
                requestId = navigationInfo.getGrandParentInfo().getParentId();
            }
            if (contractId != null)
            {
                // The service plan is looked up through the contract's plan id to get its type and
                // whether users may edit times.
                ServicePlanDetails spDetails = MSPBillingUtil.getInstance().getServicePlan(MSPBillingUtil.getInstance().getServicePlanIdFromContId(contractId));
                String planType = spDetails.getPlanType();
                boolean isBillable = mspBean.isBillable();

                if ("Charge Per Hour".equals(planType))
                {
                	if(isBillable){
	                    // All categories start at zero so a null stored time contributes nothing
	                    // to the total.
	                    Long totalTime = 0l;
	                    Long operTime = 0l;
	                    Long nonOperTime = 0l;
	                    Long weekendTime = 0l;
	                    Long holidayTime = 0l;
	                    boolean overWriteTime = spDetails.getAllowTimeModify();

	                    //Time in workorder should be re-calculated when contract changes to new billing
	                    boolean toCalculateTimeOnCoversion = false;
	                    // Switching into an hourly plan, either from no contract or from a
	                    // non-hourly one, forces times to be recomputed from start and end even
	                    // when the plan allows edited times. Example: old contract on a fixed
	                    // plan, new one hourly, so the flag is true.
	                    if ((diff != null) && diff.containsKey("accountcontract")) {
	                        
	                        FieldDiff accountcontractdiff = diff.get("accountcontract");
	                        if(accountcontractdiff.getOldValue() != null) {
	                        Long prevContId = Long.parseLong(accountcontractdiff.getOldValue().toString());
	                        
	                        String prevPlanType = MSPBillingUtil.getInstance().getPlanType(prevContId);
	                        
	                            if (!"Charge Per Hour".equals(prevPlanType)) {
	                                toCalculateTimeOnCoversion = true;
	                             
	                            }
	                        }
	                        else {
	                            toCalculateTimeOnCoversion = true;
	                        }
	                        
	                    }

	                    // User-edited category times are kept only when the plan allows it and no
	                    // conversion happened; otherwise the billing timer splits start to end
	                    // into operational, non-operational, weekend and holiday milliseconds for
	                    // this request.
	                    if (overWriteTime && !toCalculateTimeOnCoversion)
	                    {

	                        if (mspBean.getOperationalTimeInMilliSec() != null)
	                        {
	                            operTime = mspBean.getOperationalTimeInMilliSec();
	                        }

	                        if (mspBean.getNonOperationalTimeInMilliSec() != null)
	                        {
	                            nonOperTime = mspBean.getNonOperationalTimeInMilliSec();
	                        }
	                        if (mspBean.getWeekendTimeInMilliSec() != null)
	                        {
	                            weekendTime = mspBean.getWeekendTimeInMilliSec();
	                        }
	                        if (mspBean.getHolidayTimeInMilliSec() != null)
	                        {
	                            holidayTime = mspBean.getHolidayTimeInMilliSec();
	                        }
	                    }
	                    else
	                    {
	                        HashMap hours = BillingTimerUtil.getInstance().getHours(requestId, mspBean.getStartTimeValue(), mspBean.getEndTimeValue(), mspBean.getId());
	                        operTime = (Long) hours.get("operHours");
	                        nonOperTime = (Long) hours.get("nonOperHours");
	                        weekendTime = (Long) hours.get("weekendHours");
	                        holidayTime = (Long) hours.get("holidayHours");
	                    }

	                    // Only enabled categories count toward the total, though every category
	                    // value is still stored below. Example: 2 h operational and 1 h
	                    // non-operational with only operational enabled gives a total of 2 h.
	                    if (mspBean.isOperationalTimeEnabled())
	                    {
	                        totalTime += operTime;
	                    }

	                    if (mspBean.isNonOperationalTimeEnabled())
	                    {
	                        totalTime += nonOperTime;
	                    }

	                    if (mspBean.isWeekendTimeEnabled())
	                    {
	                        totalTime += weekendTime;
	                    }

	                    if (mspBean.isHolidayTimeEnabled())
	                    {
	                        totalTime += holidayTime;
	                    }
	                 		                     
	                    // When round-off applies, billable time is the total rounded by the
	                    // contract's rule, while time_spent below keeps the unrounded total.
	                    if (MSPBillingUtil.getInstance().isRoundOffApplicable(contractId)) {

	                    	Long roundOffTime = MSPWorklogUtil.getInstance().getRoundedWorkLogTime(totalTime, contractId);
	                    	mspBean.setBillableTimeSpentJSON(FieldType.TIMEDIFF.getValueToDisplay(roundOffTime, entity.getFieldByName("billable_time")));
	                    }
	                    else {
	                    	mspBean.setBillableTimeSpentJSON(FieldType.TIMEDIFF.getValueToDisplay(totalTime, entity.getFieldByName("billable_time")));   
	                    }         
                    	// Times are stored as display values formatted with each field's TIMEDIFF
                    	// definition.
                    	mspBean.setOperationalTimespent(FieldType.TIMEDIFF.getValueToDisplay(operTime, entity.getFieldByName("operational_time_spent")));
	                    mspBean.setNonOperationalTimespent(FieldType.TIMEDIFF.getValueToDisplay(nonOperTime, entity.getFieldByName("non_operational_time_spent")));
	                    mspBean.setWeekendTimespent(FieldType.TIMEDIFF.getValueToDisplay(weekendTime, entity.getFieldByName("weekend_time_spent")));
	                    mspBean.setHolidayTimespent(FieldType.TIMEDIFF.getValueToDisplay(holidayTime, entity.getFieldByName("holiday_time_spent")));
	                    mspBean.setTimeSpentJSON(FieldType.TIMEDIFF.getValueToDisplay(totalTime, entity.getFieldByName("time_spent")));
                	}else{
                		// A non-billable hourly worklog keeps its category times but gets zero
                		// billable time.
                		mspBean.setBillableTimeSpentJSON(FieldType.TIMEDIFF.getValueToDisplay(0l, entity.getFieldByName("billable_time")));
                	}
                }
				else{
					// For non-hourly plans billable time simply mirrors time spent when billable,
					// or zero otherwise.
					if(isBillable){                 
                    	mspBean.setBillableTimeSpentJSON(FieldType.TIMEDIFF.getValueToDisplay(mspBean.getTimeSpentMilliSec(), entity.getFieldByName("billable_time")));                      
                	}
                	else{
                		mspBean.setBillableTimeSpentJSON(FieldType.TIMEDIFF.getValueToDisplay(0l, entity.getFieldByName("billable_time")));
                	}                	
				}
            }
        }

    }
    
    /**
     * After base charge handling, contract worklogs get a technician charge and a total charge;
     * only billable hourly contracts get non-zero technician charges.
     */
    protected void calculateTotalCharge(EntityBeanObject currentBean) throws Exception
    {
        super.calculateTotalCharge(currentBean);
        NavigationInfo navigationInfo = APIContext.getNavigationInfo();
        String parentEntityName = navigationInfo.getParentEntity().getName();
        APIRequest apiRequest = APIContext.getAPIRequest();
        MSPWorklogBean mspBean = (MSPWorklogBean) currentBean;
        Long contractId = mspBean.getContractID();
        if (MSPBillingUtil.getInstance().allowContractHandlingForModule(parentEntityName, contractId, null))
        {
            Long requestId = navigationInfo.getParentId();
            if ("request_task".equals(parentEntityName))
            {
                requestId = navigationInfo.getGrandParentInfo().getParentId();
            }
            if (contractId != null)
            {
                ServicePlanDetails spDetails = MSPBillingUtil.getInstance().getServicePlan(MSPBillingUtil.getInstance().getServicePlanIdFromContId(contractId));
                String planType = spDetails.getPlanType();
                boolean isBillable = mspBean.isBillable();

                if ("Charge Per Hour".equals(planType) && isBillable)
                {
                    // The matching bill rule for this request, worklog, owner, worklog type and
                    // custom fields supplies the hourly rates; its id is stored on the bean.
                    SPBillRuleDetails matchedSPBillRuleDetails = CriteriaBasedBillingUtil.getInstance().applyRulesAndGetSPBillRuleDetailsForWLTech(requestId, mspBean.getId(), mspBean.getOwnerID(), mspBean.getWorklogTypeId(), mspBean.getWorklogUDF(), contractId);
                    CostDetails costDetails = matchedSPBillRuleDetails.getCostDetails();
                    double totalCost = 0;
                    Double opCost = 0.0, nonOpCost = 0.0, weekendCost = 0.0, holidayCost = 0.0;
                    if (mspBean.isOperationalTimeEnabled() && (mspBean.getOperationalTimeInMilliSec() != null))
                    {
                        // Each category cost is milliseconds times hourly rate over 3,600,000.
                        // Example: 5,400,000 ms (1.5 h) at a rate of 40 gives 60. Disabled or null
                        // categories stay at 0.
                        opCost = (mspBean.getOperationalTimeInMilliSec() * costDetails.getOperationalHourCost()) / (1000 * 60 * 60);
                    }
                    if (mspBean.isNonOperationalTimeEnabled() && (mspBean.getNonOperationalTimeInMilliSec() != null))
                    {
                        nonOpCost = (mspBean.getNonOperationalTimeInMilliSec() * costDetails.getNonOperationalHourCost()) / (1000 * 60 * 60);
                    }

                    if (mspBean.isWeekendTimeEnabled() && (mspBean.getWeekendTimeInMilliSec() != null))
                    {
                        weekendCost = (mspBean.getWeekendTimeInMilliSec() * costDetails.getWeekendHourCost()) / (1000 * 60 * 60);
                    }

                    if (mspBean.isHolidayTimeEnabled() && (mspBean.getHolidayTimeInMilliSec() != null))
                    {
                        holidayCost = (mspBean.getHolidayTimeInMilliSec() * costDetails.getHolidayHourCost()) / (1000 * 60 * 60);
                    }

                    // With round-off, the technician charge comes from the bean's billable time at
                    // the fixed hourly cost, not from the category costs, though those are still
                    // stored.
                    if(MSPBillingUtil.getInstance().isRoundOffApplicable(contractId)) {
                    	
                    	totalCost = MSPWorklogUtil.getInstance().computeHourlyCost(mspBean.getBillableTime(), costDetails.getFixedCostPerHour());
                    }
                    else {
                    	totalCost = opCost + nonOpCost + weekendCost + holidayCost;
                    }
                    
                    mspBean.setOperationalCost(opCost);
                    mspBean.setNonOperationalCost(nonOpCost);
                    mspBean.setWeekendCost(weekendCost);
                    mspBean.setHolidayCost(holidayCost);
                    mspBean.setSPBRId(matchedSPBillRuleDetails.getSpBrId());
                    mspBean.setTechCharge(totalCost);
                }
                else
                {
                    // Non-billable worklogs and non-hourly plans carry no technician charge.
                    mspBean.setTechCharge(0.0);
                }

                // On add the total is the technician charge alone, since a non-zero other charge
                // was already rejected during field validation.
                if (apiRequest.operation.equals(EntityOperation.ADD))
                {
                    mspBean.setTotalCharge(mspBean.getTechCharge());
                }
                else
                {
                    // On update, plans that disallow added charges zero the other charge before
                    // totalling; otherwise other charges are added to the technician charge.
                    if (!spDetails.getAllowAddCharges())
                    {
                        mspBean.setOtherCharge(0.0);
                        mspBean.setTotalCharge(mspBean.getTechCharge());
                    }
                    else
                    {
                        mspBean.setTotalCharge(mspBean.getTechCharge() + mspBean.getOtherCharge());

                    }
                }
            }
        }
    }

    /**
     * Returns true when the base rule already requires recalculation; otherwise hourly contracts
     * always need it, and incident-based plans need it when the billable flag changed or the
     * stored worklog had no contract and no billable time.
     */
    protected boolean isTimeCalculationNeeded(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception
    {
        boolean returnValue = super.isTimeCalculationNeeded(diff, currentBean);
        if (returnValue)
        {
            return returnValue;
        }
        NavigationInfo navigationInfo = APIContext.getNavigationInfo();
        String parentEntityName = navigationInfo.getParentEntity().getName();
        MSPWorklogBean mspBean = (MSPWorklogBean) currentBean;
        Long contractId = mspBean.getContractID();
        if (MSPBillingUtil.getInstance().allowContractHandlingForModule(parentEntityName, contractId, null))
        {
            boolean isBillable = mspBean.isBillable();
            // The stored bean from before this update provides the old billable flag and contract
            // for comparison.
            MSPWorklogBean mspOldBean = (MSPWorklogBean) APIContext.getAPIRequest().authInfo.oldBean;
            if (contractId != null)
            {
                if ("Charge Per Hour".equals(MSPBillingUtil.getInstance().getPlanType(contractId)))
                {
                    return true;
                }
                else if (MSPBillingUtil.getInstance().isIncidentBasedServicePlan(MSPBillingUtil.getInstance().getPlanType(contractId))) {
                    boolean oldIsBillable = mspOldBean.isBillable();
                    
                    if(isBillable != oldIsBillable) {
                        return true;
                    }
                    if(mspOldBean.getContractID() == null && mspOldBean.isNull("billable_time")) {
                        return true;
                    }

                }
            }
        }
        return false;
    }

    /**
     * A worklog type is required only when both the feature flag and the MSP setting are on; then
     * a missing type id makes the bean invalid.
     */
    private boolean isTypeInvalid(WorklogBean worklogBean) throws Exception {
        if (FeatureConfigurator.IS_WORKLOG_TYPE_MANDATORY_ENABLED && MSPWorklogUtil.getInstance().isWorkLogTypeMandatory() && worklogBean.getWorklogTypeId() == null) {
            return true;
        }
        return false;
    }

}
