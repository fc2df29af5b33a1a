/*
 * Validates and normalizes an account contract against its service plan before the inherited field
 * validation. doFieldValidation loads the plan bean through SDPAPIUtil and reads its type, bill
 * cycle, flags and billing mode. It then checks the contract name, dates, billing date and
 * plan-dependent fields, and writes normalized dates and notification blocks back into the bean.
 * The helper methods for default-contract rules, notification defaults and notify-user checks are
 * called from it in a fixed order, and super.doFieldValidation runs only after all of them pass.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPAccountContractBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.ContractApiUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Date;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAccountContractValidator extends DefaultEntityValidator{
	
    private static final Logger LOGGER = Logger.getLogger(MSPAccountContractValidator.class.getName());
	
	public MSPAccountContractValidator(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception{
        // currentBean must be an MSPAccountContractBean; any other bean throws ClassCastException
        // here.
        MSPAccountContractBean mspBean = (MSPAccountContractBean) currentBean;
        Long accId             = mspBean.getAccountId();
        Long serviceplanId     = mspBean.getServiceplanId();
        Long contractId        = mspBean.getId();
        String contractName    = mspBean.getString("name");
        JSONObject serviceplanJson = SDPAPIUtil.getEntityBeanObject("serviceplan",serviceplanId);
        // The org.json getters throw a JSONException when the plan lacks a key, so every plan
        // field read here must be present.
        String planType        = serviceplanJson.getString("plan_type");
        String billCycle       = serviceplanJson.getString("bill_cycle");
        Boolean diffPrice      = serviceplanJson.getBoolean("differential_pricing");
        Boolean blockrequest   = serviceplanJson.getBoolean("block_request");
        Boolean allowAddCharges  =serviceplanJson.getBoolean("allow_add_charges");
        Long billmode          = serviceplanJson.getJSONObject("billingmode").getLong("id");
        Long billingDate       = mspBean.getBillingDate();
        Long startDate         = mspBean.getStartDateValue();
        Long endDate           = mspBean.getExpiryDateValue();
        Boolean isAdd          = apiRequest.operation.equals(EntityOperation.ADD);
        Long currentDate       = new Date().getTime();
        // The contract's own id is passed only on UPDATE and null on ADD, so the duplicate lookup
        // can tell an update from a new contract with the same name.
        DataObject duplicateContractDO = MSPBillingUtil.getInstance().getContractDOContainsContractName(accId,contractName,startDate,endDate,apiRequest.operation.equals(EntityOperation.UPDATE)?contractId:null);
        
        //check for duplicate contract name.
        if(duplicateContractDO != null && !duplicateContractDO.isEmpty()) //No I18N
        {               
            throw new SDPAPIException("sdp.msp.admin.contract.duplicateContractName" ,4001);//No I18N
        }

        //date validation.
        if(startDate>endDate)
        {
            throw new SDPAPIException("sdp.msp.admin.contract.startdate.jserror",4001);//No I18N
        }

        // An end date in the past is refused; an end date equal to the current time passes.
        if(endDate-currentDate<0)
        {
            throw new SDPAPIException("sdp.msp.admin.contract.expirydate.jserror",4001);//No I18N
        }

        //normalize the expiry and start dates before storing them.
        endDate   = ContractApiUtil.getInstance().toDateManipulation(endDate);
        startDate = MSPBillingUtil.getInstance().getContractStartLong(null,startDate);

        mspBean.setEndDate(endDate);
        mspBean.setStartDate(startDate);

        if(billingDate !=null)
        {
            //Billing Date is date value if the bill cycle is weekly. Otherwise it's day of month. ( 1 to 31 )
            if("Weekly".equals(billCycle)) //No I18N
            {
                if(billingDate < startDate || billingDate > endDate)
                {
                    throw new SDPAPIException(4001,"billing_date" );
                }
            }
            else if(billingDate <1 || billingDate > 31 )
            {
                throw new SDPAPIException(4001,"billing_date" );
            }
        }

        // bill_unclosed belongs only to "Charge Per Hour" plans, compared without case: a
        // user-given value on another plan fails, and a value the user did not give is removed.
        if(mspBean.has("bill_unclosed") && !"Charge Per Hour".equalsIgnoreCase(planType))
        {
        	if(mspBean.isUserGivenField("bill_unclosed")) {
        		throw new SDPAPIException(4001,"bill_unclosed");
        	} else {
        		mspBean.remove("bill_unclosed");
        	}
        }
        
        if(mspBean.isUserGivenField("roundoff_value"))
        {
            // roundoff_value is allowed only on a "Charge Per Hour" plan, matched by case here,
            // that has no differential pricing.
            if(!"Charge Per Hour".equals(planType) || diffPrice)
            {
                throw new SDPAPIException(4001,"roundoff_value");
            }
        }

        // Default-contract rules run first, then MSPBillingUtil checks the override hour fields
        // and the associated bill rules against the plan values read above.
        mspSpecificDefaultContractValidation(mspBean);
        MSPBillingUtil.getInstance().validateHourFields(mspBean.getOverrideSP(),planType,billmode,blockrequest,diffPrice,mspBean);
        MSPBillingUtil.getInstance().validateSPToBillRule(mspBean.getAssociatedBillRules(),billmode,blockrequest,planType,diffPrice);
        
        // tax given by the user is refused when the billing mode id is 2 and the plan disallows
        // additional charges.
        if(mspBean.isUserGivenField("tax") && billmode.longValue() == 2 && !allowAddCharges )
        {
            throw new SDPAPIException(4001,"tax");
        }

        // Fixed Charge plans refuse user-given allowance, usage_notify_limit and usage_notify; the
        // base allowance is set between the allowance check and the notify checks.
        if("Fixed Charge".equals(planType))
        {
            if(mspBean.isUserGivenField("allowance"))
            {
                throw new SDPAPIException("sdp.msp.billing.fixed.serviceplan.unlimited.units.error",4001);
            }

            mspBean.setBaseAllowanceForFixedPlan();
            
            if(mspBean.isUserGivenField("usage_notify_limit"))
            {
            	throw new SDPAPIException(4001,"usage_notify_limit"); // No I18N
            }
            if(mspBean.isUserGivenField("usage_notify"))
            {
            	throw new SDPAPIException(4001,"usage_notify"); // No I18N
            }
        }

        if(isAdd)
        {
            // Only adds set the closed date, using the normalized end date.
            mspBean.setClosedDate(endDate);
        }
        addNotifyType("bill_notify","billExpiry",mspBean,isAdd,endDate);
        // usage_notify is built on every add but skipped on updates of Fixed Charge plans; the
        // other three blocks are built every time.
        if( !"Fixed Charge".equals(planType) || isAdd)
            addNotifyType("usage_notify","usageNotify",mspBean,isAdd,endDate);
        addNotifyType("post_expiry_notify","postExpiry",mspBean,isAdd, endDate);
        addNotifyType("pre_expiry_notify","preExpiry",mspBean,isAdd, endDate);
        // Notify users are checked after the defaults are written, so they cover both given and
        // newly created blocks.
        mspSpecificNotificationValidation(mspBean);
		return super.doFieldValidation(diff, apiRequest, currentBean);
	}
	
	/**
	 * A missing or null block is replaced by a new accountcontract_notifications bean, and
	 * notify_type is set only on add. notify_days becomes milliseconds: 3 days is 3×24×60×60×1000
	 * = 259,200,000, which is subtracted from the expiry for preExpiry and added for postExpiry to
	 * give notify_date. The block is always put back on the bean.
	 */
	private void addNotifyType(String notificationName,String notifyType,MSPAccountContractBean mspBean,Boolean isAdd,Long expiryDate) throws Exception
    {
        EntityBeanObject notificationDetails = null;
        if(!mspBean.has(notificationName) || mspBean.isNull(notificationName)) //No I18N
        {
            notificationDetails = EntityBeanObject.getNewBeanObject(Entity.getByName("accountcontract_notifications"));
        }
        else
        {
            notificationDetails = mspBean.getEntityBeanObject(notificationName);
        }
        
        if(isAdd)
        {
            notificationDetails.put("notify_type",notifyType); //No I18N
        }
        if("preExpiry".equals(notifyType) && notificationDetails.has("notify_days") && notificationDetails.get("notify_days")!= null) //No I18N
        {
			Long beforeDaysLong = new Long(notificationDetails.getLong("notify_days") * 24 * 60 * 60 * 1000); //No I18N
			Long preExpDate = expiryDate - beforeDaysLong;
			notificationDetails.put("notify_date", preExpDate); //No I18N
        }
		if("postExpiry".equals(notifyType) && notificationDetails.has("notify_days") && notificationDetails.get("notify_days")!= null) //No I18N
        {
			Long beforeDaysLong = new Long(notificationDetails.getLong("notify_days")  * 24 * 60 * 60 * 1000);//No I18N
			Long postExpDate = expiryDate + beforeDaysLong;
			notificationDetails.put("notify_date", postExpDate); //No I18N
        }
        mspBean.put(notificationName,notificationDetails);
    }
    
    protected void mspSpecificNotificationValidation(EntityBeanObject mspBean) throws Exception
    {
        validateNotificationUserIds("bill_notify",mspBean);
        validateNotificationUserIds("usage_notify",mspBean);
        validateNotificationUserIds("post_expiry_notify",mspBean);
        validateNotificationUserIds("pre_expiry_notify",mspBean);
    }

    /**
     * When AccountToDefaultContract names this contract as the account's default, is_default
     * cannot be false. A contract starting after the current time cannot be the default.
     * getDefaultContDO must return a non-null object, and getIsDefault must be non-null because it
     * is unboxed.
     */
    protected void mspSpecificDefaultContractValidation(MSPAccountContractBean mspBean) throws Exception
    {
        Long accId                      = mspBean.getAccountId();
        Boolean isDefaultContract       = mspBean.getIsDefault();
        DataObject defaultContractDO    = MSPBillingUtil.getInstance().getDefaultContDO(accId);
        Long defaultContId              = null;
        if(!defaultContractDO.isEmpty())
        {
            defaultContId = (Long)defaultContractDO.getFirstValue("AccountToDefaultContract","CONTRACTID"); //No I18N
            if(defaultContId.equals(mspBean.getId()) && !isDefaultContract)
            {
                throw new SDPAPIException(4001,"is_default");
            }
        }
        Long startDate = mspBean.getStartDateValue();
        Long currentDate = new Date().getTime();
        if(startDate > currentDate && isDefaultContract)
        {
            throw new SDPAPIException(4001,"is_default");
        }

    }
    protected void validateNotificationUserIds(String notificationName, EntityBeanObject mspBean) throws Exception
    {
        EntityBeanObject notificationDetails = null;
        // Each notify_users entry needs an id. A user passes if the technician check or the
        // MSP-user check accepts it, and the first failing user stops the call with the
        // notification name as the field.
        if(mspBean.has(notificationName) && !mspBean.isNull(notificationName) && mspBean.getEntityBeanObject(notificationName).has("notify_users")) //No I18N
        {
            JSONArray notifyUsers = mspBean.getJSONObject(notificationName).getJSONArray("notify_users");
            for(int i=0;i<notifyUsers.length();i++)
            {
                JSONObject user = notifyUsers.getJSONObject(i);
                Long userId = user.getLong("id");
                Boolean isMSPUser = ServiceDeskUtil.getInstance().isTechnicianCheck(userId) || AccountUtil.getInstance().isMSPUser(userId);
                if(!isMSPUser)
                {
                    throw new SDPAPIException("sdp.msp.billing.notification.ismsp.user", 4001, notificationName);//No I18N
                }
            }
        }
    }
}
