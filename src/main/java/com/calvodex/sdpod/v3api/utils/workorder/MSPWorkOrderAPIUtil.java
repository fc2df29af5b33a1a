/*
 * Applies MSP rules in the V3 request flow. It keeps one WorkOrderTransientObject per API request,
 * removes from a request the assets of other accounts, and consumes a contract unit when a
 * billable request is closed. All methods run on one lazily made shared instance, which holds no
 * state beyond the logger. Per-request state lives in the APIRequest's transient values.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.servicedesk.asset.util.MSPAssetUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.v3api.utils.MSPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/** Requests of the MSP in the V3 API: their transient state, assets of the request's account, closing. */
public class MSPWorkOrderAPIUtil {

	private static Logger logger = Logger.getLogger(MSPWorkOrderAPIUtil.class.getName());

	/** Operations the desk runs on a request by itself. */
	public enum INTERNAL_OPERATIONS {
		SIGNOFF
	}

	private static MSPWorkOrderAPIUtil instance = null;

	public synchronized static MSPWorkOrderAPIUtil getInstance() {
		if (instance == null) {
			instance = new MSPWorkOrderAPIUtil();
		}
		return instance;
	}

	/** The request's state for one API request, kept under "workorder_transient_object" and made on first use; null without a request. */
	public WorkOrderTransientObject getWOTransientObjFromAPIRequest(APIRequest apiRequest) {
		if (apiRequest == null) {
			return null;
		}
		WorkOrderTransientObject woTransObj = (WorkOrderTransientObject) apiRequest.getTransientValue("workorder_transient_object");
		// Storing the new object on the request makes every later call during the same API request
		// return this same instance.
		if (woTransObj == null) {
			woTransObj = new WorkOrderTransientObject();
			apiRequest.setTransientValue("workorder_transient_object", woTransObj);
		}
		return woTransObj;
	}

	public void logWarningMessage(Object caller, String message) {
		// Prefixes the message with the caller's simple class name, so caller must not be null.
		logger.log(Level.WARNING, "{0}: {1}", new Object[]{caller.getClass().getSimpleName(), message});
	}

	/** Drops from the request the assets of other accounts; "assets" goes to toFill when any was dropped. */
	public void validateAsset(WorkOrder woBean, ArrayList toFill, JSONObject templateFields) throws Exception {
		MSPWorkOrder mspBean = (MSPWorkOrder) woBean;
		JSONArray assets = mspBean.getAssets();
		Long accountId = mspBean.getAccountID();
		if (assets == null || accountId == null) {
			return;
		}
		JSONArray kept = new JSONArray();
		// An entry is kept only if its asset belongs to the request's account. The asset is found
		// by its id, or else by its name looked up within that account. Entries that are not
		// objects, or whose asset or owning account can't be found, are dropped.
		for (int i = 0; i < assets.length(); i++) {
			JSONObject asset = assets.optJSONObject(i);
			Long assetId = asset == null || !asset.has("id") ? null : asset.optLong("id");
			if (assetId == null && asset != null && asset.has("name")) {
				assetId = MSPAssetUtil.getInstance().getResourceIDForAccount(asset.getString("name"), accountId);
			}
			Long assetAccount = assetId == null ? null : MSPAssetUtil.getInstance().getResourceAccount(assetId);
			if (assetAccount != null && assetAccount.equals(accountId)) {
				kept.put(asset);
			}
		}
		// Only a changed list is written back and reported, so toFill is left alone when every
		// asset stays. "assets" is added once, even on repeated calls.
		if (kept.length() != assets.length()) {
			mspBean.setAssets(kept);
			if (toFill != null && !toFill.contains("assets")) {
				toFill.add("assets");
			}
		}
	}

	/**
	 * On closing a billable request of an incident based contract, the contract's unit for the
	 * request is consumed (once; reopening gives it back).
	 */
	public void invokeStatusChangeRelatedOperation(WorkOrder woNewBean, EntityEvent event) throws Exception {
		Long closedId = (Long) HdServiceDeskUtil.getInstance().getStatusID("Closed");
		Long newStatus = MSPAPIUtil.getReferEntityID(woNewBean, "status");
		Long oldStatus = event == null || event.old_ro_beanobj == null ? null : MSPAPIUtil.getReferEntityID(event.old_ro_beanobj, "status");
		Long woId = ((MSPWorkOrder) woNewBean).getWorkOrderID();
		// Goes on only for a move into Closed: the new status is Closed and the old one is
		// anything else. With no old bean the old status is null, which counts as a move.
		if (closedId == null || !closedId.equals(newStatus) || closedId.equals(oldStatus) || woId == null) {
			return;
		}
		MSPBillingUtil billing = MSPBillingUtil.getInstance();
		Long contractId = billing.getContractId(woId);
		// A contract id of 0 is treated as no contract. Requests that are not billable or not
		// incident based also stop here.
		if (contractId == 0L || !billing.isBillable(woId) || !billing.isIncidentBasedRequest(woId)) {
			return;
		}
		Criteria used = new Criteria(Column.getColumn("ContractUsage", "WORKORDERID"), woId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ContractUsage", "CHARGEID"), null, QueryConstants.EQUAL));
		// A ContractUsage row for this request with no CHARGEID shows a unit was already taken, so
		// closing the same request again consumes nothing more. For example, the first close of
		// request 5 under contract 7 calls addConsumedUnits(7, 1, 0, 5, null).
		if (DBUtilities.getInstance().getTheFirstRow("ContractUsage", used) == null) {
			billing.addConsumedUnits(contractId, 1L, 0L, woId, null);
		}
	}
}
