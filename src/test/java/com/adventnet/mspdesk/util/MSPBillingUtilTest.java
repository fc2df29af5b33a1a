package com.adventnet.mspdesk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.MSPWorklogValidator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A contract on an hourly service plan with an allowance of 10 hours: a billable worklog of 90
 * minutes on a request in that contract consumes 1.5 hours, leaving 8.5. A worklog added to a
 * request whose contract has expired is refused by the worklog validator.
 */
public class MSPBillingUtilTest {

	private static final long DAY = 24 * 60 * 60 * 1000L;

	private static Long addHourlyPlan() throws Exception {
		Row plan = new Row("ServicePlan");
		plan.set("PLANNAME", "Hourly support");
		plan.set("PLANTYPE", "Charge Per Hour");
		plan.set("BILLINGMODEID", 1L);
		plan.set("BASEALLOWANCE", 10L);
		DataAccess.add(plan);
		return plan.getLong("SERVICEPLANID");
	}

	private static Long addContract(Long servicePlanId, long start, long expiry) throws Exception {
		Row contract = new Row("AccountContract");
		contract.set("CONTRACTNAME", "Contract " + start);
		contract.set("ACCOUNTID", 1L);
		contract.set("SERVICEPLANID", servicePlanId);
		contract.set("STARTDATE", start);
		contract.set("EXPIRYDATE", expiry);
		contract.set("ALLOWANCE", 10L);
		DataAccess.add(contract);
		return contract.getLong("CONTRACTID");
	}

	private static void putRequestInContract(Long woId, Long contractId) throws Exception {
		Row request = new Row("WorkorderToContract");
		request.set("WORKORDERID", woId);
		request.set("CONTRACTID", contractId);
		DataAccess.add(request);
	}

	@Test
	public void billableWorklogConsumesHoursOfTheContract() throws Exception {
		MSPBillingUtil billing = MSPBillingUtil.getInstance();
		long now = System.currentTimeMillis();
		Long planId = addHourlyPlan();
		Long contractId = addContract(planId, now - DAY, now + 30 * DAY);
		putRequestInContract(4711L, contractId);

		MSPWorklogBean worklog = new MSPWorklogBean();
		worklog.put("id", 815L);
		worklog.put("accountcontract", new JSONObject().put("id", contractId));
		worklog.put("is_billable", true);
		worklog.put("billable_time", new JSONObject().put("value", 90 * 60 * 1000L));
		billing.addOrRemoveWorklogConsumedUnits(worklog, true, 4711L, "request");

		assertEquals(contractId, billing.getContractId(4711L));
		assertEquals("Charge Per Hour", billing.getPlanType(contractId));
		assertTrue(billing.isActiveContract(contractId));
		assertEquals(8.5, billing.getRemainingAllowance(contractId, planId), 1e-9);
		EntityBeanObject contractJson = new EntityBeanObject();
		contractJson.put("id", contractId);
		billing.fillAllowanceAndServicePlanDetails(contractJson);
		assertEquals(1.5, contractJson.getDouble("consumed_units"), 1e-9);
		assertEquals(8.5, contractJson.getDouble("remaining_allowance"), 1e-9);

		// An edit takes the worklog's hours back before counting the new ones; a delete gives them back.
		billing.addOrRemoveWorklogConsumedUnits(worklog, false, 4711L, "request");
		billing.addOrRemoveWorklogConsumedUnits(worklog, true, 4711L, "request");
		assertEquals(8.5, billing.getRemainingAllowance(contractId, planId), 1e-9);
		billing.addOrRemoveWorklogConsumedUnits(worklog, false, 4711L, "request");
		assertEquals(10.0, billing.getRemainingAllowance(contractId, planId), 1e-9);
	}

	@Test
	public void worklogOnAnExpiredContractIsRefused() throws Exception {
		long now = System.currentTimeMillis();
		Long expiredId = addContract(addHourlyPlan(), now - 60 * DAY, now - DAY);
		putRequestInContract(4712L, expiredId);
		assertFalse(MSPBillingUtil.getInstance().isActiveContract(expiredId));

		APIRequest apiRequest = new APIRequest();
		apiRequest.operation = EntityOperation.ADD;
		apiRequest.navigationInfo = new NavigationInfo(Entity.getByName("request"), 4712L, null);
		APIContext.setAPIRequest(apiRequest);
		try {
			MSPWorklogBean worklog = new MSPWorklogBean();
			worklog.put("is_billable", true);
			worklog.put("billing_status", new JSONObject().put("id", MSPBillingUtil.NOT_BILLED));
			worklog.put("start_time", new JSONObject().put("value", now - DAY));
			SDPAPIException refused = assertThrows(SDPAPIException.class,
					() -> new MSPWorklogValidator(Entity.getByName("request_worklog")).doFieldValidation(null, apiRequest, worklog));
			assertEquals("sdp.msp.worklog.api.request.contract.expiry.info", refused.getMessage());
		} finally {
			APIContext.setAPIRequest(null);
		}
	}
}
