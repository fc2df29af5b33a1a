/*
 * Supplies allowed values for account and billing reference entities and hands every other
 * reference type to the base class. The shared instance is built on the first getInstance call by
 * the nested holder's static initializer, which the JVM runs once under class-initialization
 * locking. That same step points the static APIReferEntityUtil.apiDeclUtil at the MSP declarations
 * utility, so that field is set only after getInstance has been called.
 */
package com.calvodex.servicedesk.sdpapi.v2.util;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class MSPAPIReferEntityUtil extends SDPAPIReferEntityUtil{
	
	private static Logger logger = Logger.getLogger(MSPAPIReferEntityUtil.class.getName());
	
	private static class ObjectHolder{
		public static MSPAPIReferEntityUtil instance;
		static {
			// A failed cast is caught with any other exception, so a configured class of the wrong
			// type is logged and also ends in the plain fallback instance below.
			try {
				instance = (MSPAPIReferEntityUtil)ServiceDeskUtil.getUtilClassInstance("REFERENTITY_UTIL",null);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to instantiate class for MSPAPIReferEntityUtil:", e);
			}
			// Fall back to the default implementation when no configured class is available
			if(instance == null) {
				instance = new MSPAPIReferEntityUtil();
			}
			APIReferEntityUtil.apiDeclUtil = MSPAPIDeclarationsUtil.getInstance();
		}
	}
	
	public static MSPAPIReferEntityUtil getInstance() {
		return ObjectHolder.instance;
	}

	public JSONArray getReferEntityAllowedValues(String referEntityType, SDPBaseForm apiForm) throws Exception
	{
		// Both account types return the same read-only list built for the current user id, while
		// ReferEntity_Account asks for all accounts without passing a user. Every list goes
		// through restructureAllowedValuesJson before it is returned, and an unmatched type string
		// falls through to the base lookup.
		if("ReferEntity_Available_Accs".equals(referEntityType) || "ReferEntity_Associated_Accs".equals(referEntityType)) {
			return restructureAllowedValuesJson(AccountUtil.getInstance().getAllAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId()));			
		}
		else if("ReferEntity_ServicePlan".equals(referEntityType)) {
			return restructureAllowedValuesJson(MSPBillingUtil.getInstance().getServicePlanNames());
		}
		else if("ReferEntity_BillingMode".equals(referEntityType)) {
			return restructureAllowedValuesJson(MSPBillingUtil.getInstance().getBillingModes());
		}
		else if("ReferEntity_BillCycle".equals(referEntityType)) {
			return restructureAllowedValuesJson(MSPBillingUtil.getInstance().getBillcycles());
		}
		else if("ReferEntity_ServicePlanType".equals(referEntityType)) {
			return restructureAllowedValuesJson(MSPBillingUtil.getInstance().getSPTypes());
		}
		else if("ReferEntity_Account".equals(referEntityType)) {
			return restructureAllowedValuesJson(AccountUtil.getInstance().getAllAccounts());
		}
		else
		{
			return super.getReferEntityAllowedValues(referEntityType,apiForm);
		}
	}


}
