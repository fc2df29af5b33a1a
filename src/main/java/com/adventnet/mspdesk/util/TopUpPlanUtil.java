/*
 * Looks up top-up plans and applies one to a contract. handleTopUp checks through MSPBillingUtil
 * that the contract has a service plan and is active, checks that the top-up is mapped to that
 * plan, reads its units with getTopUpPlanDetails, then adds them to the contract's TOPUPUNITS and
 * writes the change with a history entry in one update. Errors never leave handleTopUp: they
 * become failure messages, and the messages always go into the response.
 */
package com.adventnet.mspdesk.util;

import static com.adventnet.mspdesk.util.AccountUtil.eq;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Top-up plans (TopUpPlan) add hour or request units to a contract whose service plan they are
 * mapped to (ServicePlanTopUpPlanMapping).
 */
public class TopUpPlanUtil {

	private static final Logger LOGGER = Logger.getLogger(TopUpPlanUtil.class.getName());

	private static final TopUpPlanUtil INSTANCE = new TopUpPlanUtil();

	public static TopUpPlanUtil getInstance() {
		return INSTANCE;
	}

	/** The service plans the top-up plan is mapped to, id to name. */
	public HashMap getServicePlans(Long topUpPlanId) throws Exception {
		// A LinkedHashMap keeps the mapping rows' order; a plan whose name is not found maps to
		// null.
		HashMap<Long, String> plans = new LinkedHashMap<>();
		DataObject mappings = DataAccess.get("ServicePlanTopUpPlanMapping", eq("ServicePlanTopUpPlanMapping", "TOPUPPLANID", topUpPlanId));
		for (Iterator<Row> it = mappings.getRows("ServicePlanTopUpPlanMapping"); it.hasNext();) {
			Long servicePlanId = it.next().getLong("SERVICEPLANID");
			// One name query per mapping row.
			Object name = DBUtilities.getInstance().getResultObject("ServicePlan", eq("ServicePlan", "SERVICEPLANID", servicePlanId), "PLANNAME");
			plans.put(servicePlanId, name == null ? null : name.toString());
		}
		return plans;
	}

	public TopUpPlanDetails getTopUpPlanDetails(Long topUpPlanId) throws Exception {
		Row row = DBUtilities.getInstance().getTheFirstRow("TopUpPlan", eq("TopUpPlan", "TOPUPPLANID", topUpPlanId));
		if (row == null) {
			// A missing plan is reported against the associated_topup_plans field with code 4001.
			throw new SDPAPIException(4001, "associated_topup_plans");
		}
		return new TopUpPlanDetails(row.getString("TOPUPPLANNAME"), row.getLong("HOURUNITS"), row.getLong("REQUESTUNITS"));
	}

	/**
	 * Tops up an active contract with a top-up plan mapped to its service plan: hour units on a
	 * "Charge Per Hour" plan, request units on a "Charge Per Incident" plan, added to the
	 * contract's TOPUPUNITS and recorded in its history. The result goes into the response's
	 * messages.
	 */
	public void handleTopUp(Long contractId, Long topUpPlanId, Long userId, EntityMessages em, EntityOrRelationshipResponse er, boolean isAPI) {
		try {
			MSPBillingUtil billing = MSPBillingUtil.getInstance();
			ServicePlanDetails sp = billing.getServicePlanForContract(contractId);
			// A contract without a service plan and an inactive one fail alike, before any mapping
			// check.
			if (sp == null || !billing.isActiveContract(contractId)) {
				throw new SDPAPIException("sdp.request.invalidoperation.autherror", 4001);
			}
			Criteria mapped = eq("ServicePlanTopUpPlanMapping", "SERVICEPLANID", sp.getServicePlanId())
					.and(eq("ServicePlanTopUpPlanMapping", "TOPUPPLANID", topUpPlanId));
			// The top-up must be mapped to the contract's own service plan; otherwise it fails on
			// field topupid.
			if (DBUtilities.getInstance().getTheFirstRow("ServicePlanTopUpPlanMapping", mapped) == null) {
				throw new SDPAPIException(4001, "topupid");
			}
			TopUpPlanDetails topUp = getTopUpPlanDetails(topUpPlanId);
			// Every plan type other than Charge Per Hour takes request units. Example: a top-up of
			// 10 hours and 5 requests adds 10 on an hourly plan and 5 on any other.
			long units = "Charge Per Hour".equals(sp.getPlanType()) ? topUp.getHrUnits() : topUp.getReqUnits();
			// A missing contract row makes the next line throw, and the catch turns that into a
			// failure message.
			Row contract = DBUtilities.getInstance().getTheFirstRow("AccountContract", eq("AccountContract", "CONTRACTID", contractId));
			Object current = contract.get("TOPUPUNITS");
			// A null TOPUPUNITS counts as 0. Example: 20 stored plus 10 units stores 30.
			contract.set("TOPUPUNITS", (current == null ? 0 : ((Number) current).longValue()) + units);
			// The updated contract row and the history entry share this new DataObject so the
			// single DataAccess.update below writes both.
			DataObject dobj = DataAccess.constructDataObject();
			dobj.updateRow(contract);
			billing.addEntityHistory("AccountContract", contractId, dobj, "TOPUP");
			// Relies on addEntityHistory having put an EntityHistory row into dobj; the
			// description reads like Plan A: 10.
			dobj.getRow("EntityHistory").set("DESCRIPTION", topUp.getName() + ": " + units);
			DataAccess.update(dobj);
			em.addLocalizedSuccessMessage("msp.contract.topup.successmsg");
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while topping up contract " + contractId, ex);
			// The failure is logged and added to em, so callers see it only through the messages.
			em.addFailure(ex);
		} finally {
			// In finally, so em reaches the response on success and on failure.
			er.addMessages(em);
		}
	}
}
