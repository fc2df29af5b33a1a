/*
 * Narrows which worklog variables are accepted in search criteria by billing and cost permissions.
 * It only ever turns the parent's valid result into invalid, never the reverse, and only when the
 * rule context is search_criteria.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPWorklogRuleValidator extends WorklogRuleValidator{

	public MSPWorklogRuleValidator(Entity entity, EntityBeanObject beanObject, String ruleContext) {
		super(entity, beanObject, ruleContext);
	}
	
	private static final Logger LOGGER= Logger.getLogger(MSPWorklogRuleValidator.class.getName());

	
	@Override
	public boolean isVariableValid(Variable var) {
		boolean isValid = super.isVariableValid(var);
		if (isValid && var.getName() != null) {
			// Outside search criteria the parent's result is returned unchanged. Inside it, cost
			// fields, account contract, billable time, billed-through, paid and billing-status
			// variables each need their own permission.
			if ("search_criteria".equals(this.getRuleContext())) {
				try{
					if (("operational_cost".equals(var.getName()) || "non_operational_cost".equals(var.getName()) || "weekend_cost".equals(var.getName()) || 
							"holiday_cost".equals(var.getName()) || "owner_cost".equals(var.getName()) || "total_cost".equals(var.getName())
							|| "owner.cost_per_hour".equals(var.getName())) && !MSPBillingUtil.getInstance().isAllowedToViewTotalCost()) {
						return false;
					}
					if (var.getName().startsWith("accountcontract") && !MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract()) {
						return false;
					}
					if (var.getName().startsWith("billable_time") && !MSPWorklogUtil.getInstance().isUserAllowedToViewBillableTime()) {
						return false;
					}
					if ((var.getName().startsWith("billed_through") || ("is_paid".equals(var.getName()))) && !MSPBillingUtil.getInstance().canMarkWorklogBilledAndPaid()) {
						return false;
					}
					if (var.getName().startsWith("billing_status") && !MSPDeskUtil.getInstance().hasPermissionToMarkAWorklogBilled()) {
						return false;
					}
					
				}catch (Exception ee) {
					// Any failure while checking permissions is logged and treated as invalid, so
					// the variable is rejected rather than allowed.
					LOGGER.log(Level.INFO,"Exception occurred in MSPWorklogRuleValidator isVariableValid: {0}", ee);
					return false;
				}
			}
		}
		return isValid;
	}

}
