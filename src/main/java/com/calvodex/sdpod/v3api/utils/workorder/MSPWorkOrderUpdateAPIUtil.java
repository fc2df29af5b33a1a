/*
 * Adds account and site handling to the parent work order update flow. Before the database write,
 * invokePreDBHandlingForUpdate fills a missing account from the site and then hands off to the
 * parent. resetToOldValuesInBean keeps the old account when none is sent, checks or resolves the
 * site name for technicians, and can fall back to the account's default site. After the write,
 * invokePostDBHandlingForUpdate takes the old bean from the event's transient object and runs the
 * requester, worklog meta, status, billing and account or contract follow-ups. Every bean passed
 * in is cast to MSPWorkOrder.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPBillingUtilStub;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.utils.MSPServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPWorkOrderUpdateAPIUtil extends WorkOrderUpdateAPIUtil {

	static private Logger logger = Logger.getLogger(MSPWorkOrderUpdateAPIUtil.class.getName());

	public MSPWorkOrderUpdateAPIUtil() throws Exception {
	}

	/**
	 * The static block runs once, on the first call to getInstance. It prefers the class
	 * configured under WORKORDERUPDATEAPI_UTIL and otherwise builds this class. If either step
	 * throws, the error is logged and instance stays null, so getInstance then returns null.
	 */
	private static class ObjectHolder{
		public static MSPWorkOrderUpdateAPIUtil instance;
		static {
			try {
				ServiceDeskUtil.getInstance();
				// A configured class that is not a subclass fails this cast; the
				// ClassCastException lands in the catch below.
				instance = (MSPWorkOrderUpdateAPIUtil)ServiceDeskUtil.getUtilClassInstance("WORKORDERUPDATEAPI_UTIL",null);
				if(instance==null){
					instance = new MSPWorkOrderUpdateAPIUtil();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE,"Unable to instantiate class for MSPWorkOrderUpdateAPIUtil:",e);
			}
		}
	}

	public static MSPWorkOrderUpdateAPIUtil getInstance() {
		return ObjectHolder.instance;
	}

	@Override
	public void resetToOldValuesInBean(WorkOrder woNewBean, WorkOrder woOldBean) throws Exception {
		// The parent reset runs first, so the account fallback and the site steps see the parent's
		// restored values.
		super.resetToOldValuesInBean(woNewBean, woOldBean);
		MSPWorkOrder mspWoNewBean = (MSPWorkOrder) woNewBean;
		MSPWorkOrder mspWoOldBean = (MSPWorkOrder) woOldBean;
		resetAccountToOldValueInBean(mspWoNewBean, mspWoOldBean);
		Long loggedInUserID = APIContext.getLoggedInUserId();
		// Only technicians get the site name checked; requesters skip validateSiteName.
		Boolean isRequester = !HdServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserID);
		if(mspWoNewBean.getSiteName() != null && !isRequester){
			validateSiteName(woNewBean, woOldBean);
		}
		// For example, an update that sets only an account, on a request that never had a site,
		// gets that account's default site.
		if(!ServiceDeskUtil.isSCPLicense() && mspWoNewBean.getAccountName() != null && mspWoNewBean.getSiteName() == null && mspWoOldBean.getSiteName() == null){
			//falling back to the default site of the account
			Long accountDefaultSite = AccountUtil.getInstance().getDefaultSiteForAccount(mspWoNewBean.getAccountID());
			mspWoNewBean.setSiteID(accountDefaultSite);
		}
	}

	/**
	 * Keeps the bean's site ID if it belongs to the account or is a deleted site. Otherwise it
	 * matches the site name against the account's sites, ignoring case, and the first match wins.
	 * For example, "north" matches "North" with ID 5, so the site ID becomes 5. If nothing
	 * matches, it throws error 20001 on field "site". The site name must be non-null; the caller
	 * checks this.
	 */
	public void validateSiteName(WorkOrder woNewBean, WorkOrder woOldBean) throws Exception {
		MSPWorkOrder mspWoNewBean = (MSPWorkOrder) woNewBean;
		Long accId = mspWoNewBean.getAccountID();                          // All the sites of the given AccountName
		Map<Long, String> siteMap = AccountUtil.getInstance().getSitesForAccount(accId);
		//Checking whether the given siteName is valid or not
		String siteName = mspWoNewBean.getSiteName();
		Long siteId = null;
		if (siteMap.containsKey(woNewBean.getSiteID())) {
			return;
		}
		Map siteAccountMap = AccountUtil.getInstance().getDeletedSiteAccountMap();
		// Site IDs listed among deleted sites are accepted as they are and are not resolved by
		// name.
		if (siteAccountMap.containsKey(woNewBean.getSiteID())) {
			return;
		}
		for (Map.Entry<Long, String> entry : siteMap.entrySet()) {
			if (siteName.equalsIgnoreCase(entry.getValue())) {
				siteId = entry.getKey();
				break;
			}
		}
		if (siteId != null) {
			woNewBean.setSiteID(siteId);
		} else {
			throw new SDPAPIException("Site with given name does not exist in given account", 20001, "site");
		}
	}

	@Override
	protected void handleStatusChangeForUpdate(Long woID, DataObject woDO, Long newStatusID, Long statusInDB, String statusChangeComments,
											   APIRequest apiRequest, WorkOrderTransientObject woTransObj) throws Exception {
		super.handleStatusChangeForUpdate(woID, woDO, newStatusID, statusInDB, statusChangeComments, apiRequest, woTransObj);
		// This covers reopening: the status moves from Closed to a pending status, so the consumed
		// billing units are removed with the REOPEN action.
		if (newStatusID != null && !newStatusID.equals(statusInDB)
				&& HdServiceDeskUtil.getInstance().getIsPending(newStatusID)
				&& statusInDB.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"))) {
			MSPBillingUtil.getInstance().removeConsumedUnitsForRequest(woID, MSPBillingUtilStub.ActionOnWorkOrder.REOPEN);
		}
	}

	@Override
	public void invokePostDBHandlingForUpdate(WorkOrder woNewBean, DataObject woDO, EntityEvent event) throws Exception {
		super.invokePostDBHandlingForUpdate(woNewBean, woDO, event);
		// The old bean is read from the event's transient object, because no old bean is passed to
		// this method.
		WorkOrderTransientObject woTransObj = getWOTransientObjFromEntityEvent(event);
		MSPWorkOrder woOldBeanMSP = (MSPWorkOrder) woTransObj.getOldWOBean();
		MSPWorkOrder woNewBeanMSP = (MSPWorkOrder) woNewBean;
		handleRequesterUponSiteChange(woOldBeanMSP, woNewBean);
		handleWorkLogMeta(woOldBeanMSP, woNewBeanMSP);
		MSPWorkOrderAPIUtil.getInstance().invokeStatusChangeRelatedOperation(woNewBean,event);
		MSPBillingUtil.getInstance().handleBillabilityChange(woOldBeanMSP, woNewBeanMSP);
		// Going through String.valueOf makes null compare as "null". Old null and new 7 counts as
		// an account change; null on both sides counts as unchanged.
		if(!(String.valueOf(woOldBeanMSP.getAccountID())).equals(String.valueOf(woNewBeanMSP.getAccountID()))){
			handleWorkOrderAccountChange(woOldBeanMSP, woNewBeanMSP, woDO, event);
		} else {
			// With the account unchanged, contract handling runs only when a non-null new contract
			// differs from the old one. Clearing the contract does not trigger it.
			Long newContractId = woNewBeanMSP.getAccountcontractID();
			Long oldContractId = woOldBeanMSP.getAccountcontractID();
			if (newContractId != null && !newContractId.equals(oldContractId)) {
				MSPBillingUtil.getInstance().handleContractForV3API(woNewBeanMSP, woOldBeanMSP);
			}
		}
	}

	/**
	 * A null service category is treated as 0. The worklog meta is rebuilt when the category
	 * changes or the template moves into or out of the service catalog. Old meta is removed under
	 * the old values and new meta is added under the new values; both calls use the old account
	 * ID.
	 */
	private void handleWorkLogMeta (MSPWorkOrder oldWoBean, MSPWorkOrder newWoBean) throws Exception {
		Long oldServiceId = 0L, newServiceId = 0L;
		if (oldWoBean.getServiceCategoryID() != null) {
			oldServiceId = oldWoBean.getServiceCategoryID();
		}
		if (newWoBean.getServiceCategoryID() != null) {
			newServiceId = newWoBean.getServiceCategoryID();
		}
		Boolean isServiceRequestBefore = MSPServiceCatalogUtil.getInstance().isCatalogTemplate(oldWoBean.getTemplateID());
		Boolean isServiceRequestAfter = MSPServiceCatalogUtil.getInstance().isCatalogTemplate(newWoBean.getTemplateID());
		Boolean isBillableBefore = oldWoBean.getIsBillableRequest();
		Boolean isBillableAfter = newWoBean.getIsBillableRequest();
		if ((oldServiceId != null && !oldServiceId.equals(newServiceId)) || !isServiceRequestBefore.equals(isServiceRequestAfter)) {
			Long workOrderId = newWoBean.getId();
			DataObject chargesDO = MSPBillingUtil.getInstance().getRequestChargesDO(workOrderId, true);
			MSPBillingUtil.getInstance().removeWorklogsMeta(workOrderId, chargesDO, oldServiceId, oldWoBean.getAccountID(), isServiceRequestBefore, isBillableBefore);
			MSPBillingUtil.getInstance().addOrUpdateWorklogsMeta(chargesDO, workOrderId, newServiceId, oldWoBean.getAccountID(), isServiceRequestAfter, isBillableBefore);
		}
	}

	/**
	 * Acts only when the request goes from no site to a site. The system user is skipped. A
	 * requester with no department gets one through a user update that runs as the system user.
	 * The department and account are both derived from the new site.
	 */
	private void handleRequesterUponSiteChange(WorkOrder oldWoBean, WorkOrder newWoBean) throws Exception {
		Long newSiteID = newWoBean.getSiteID();
		if (oldWoBean.getSiteID() == null && newSiteID != null && !newSiteID.equals(oldWoBean.getSiteID())) {
			Long requesterId = newWoBean.getRequesterID();
			if (ServiceDeskUtil.getInstance().getSystemUser().equals(requesterId)) {
				//The system user is left unchanged
				return;
			}

			Long userDept = DBUtilities.getInstance().getDepartmentOfRequester(requesterId);
			if(userDept == null) {
				JSONObject jObj = new JSONObject();
				Long deptId = new Long(MSPWorkOrderUtil.getInstance().getDepartmentId(String.valueOf(newSiteID)));
				jObj.put("department", new JSONObject().put("id", deptId));
				jObj.put("account", new JSONObject().put("id", AccountUtil.getInstance().getAccountForSite(newSiteID)));
				SDPAPIUtil.invokeAPICall("user", requesterId, EntityOperation.UPDATE, jObj, null, null, null, false, true,
						false, ServiceDeskUtil.getInstance().getSystemUser(), true, null, false);
			}
		}
	}

	@Override
	public void invokePreDBHandlingForUpdate(APIRequest request, WorkOrder woOldBean, WorkOrder woNewBean) throws Exception {
		MSPWorkOrder mspNewBean = (MSPWorkOrder) woNewBean;
		MSPWorkOrder mspOldBean = (MSPWorkOrder) woOldBean;
		// The account is filled before the parent's pre-DB handling, so the parent sees the
		// derived account.
		updateAccountBasedOnSite(mspOldBean, mspNewBean);
		super.invokePreDBHandlingForUpdate(request, woOldBean, woNewBean);
	}

	private void updateAccountBasedOnSite(MSPWorkOrder mspOldBean, MSPWorkOrder mspNewBean) throws Exception {
		// An account already on the bean is kept, even if the site belongs to another account.
		if(mspNewBean.getAccountID() == null) {
			Long siteId = mspNewBean.getSiteID();
			if(siteId!=null) {
				Long accountId = AccountUtil.getInstance().getAccountForSite(siteId);
				if(accountId!=null) {
					mspNewBean.setAccountID(accountId);
				}
			}
		}
	}

	/**
	 * To handle association between Workorder and other modules like Task,workorder etc., upon account change.
	 */
	private void handleWorkOrderAccountChange(MSPWorkOrder oldWOBean, MSPWorkOrder newWOBean, DataObject workOrderDO, EntityEvent event) {
		Long workOrderID = newWOBean.getWorkOrderID();
		logger.log(Level.INFO, "Handling Account change for the work order ID {0}", workOrderID);
		try {
			MSPBillingUtil.getInstance().handleRequestContractForAccountChange(workOrderID,oldWOBean.getAccountID(),newWOBean.getAccountID(),null);
			MSPWorkOrderUtil.getInstance().clearWorkOrderAssociations(workOrderID, newWOBean.getSiteID());
			MSPWorkOrderUtil.getInstance().updateWorkOrderAssociatedTaskAccount(workOrderID, newWOBean.getAccountID(), oldWOBean.getAccountID());
			MSPWorkOrderUtil.getInstance().handleSharedRequestForAccountChange(workOrderID);
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while trying to handle associations of a Work Order", e);
		}
	}

	/**
	 * A null account on the new bean means none was supplied, so the old account is copied back.
	 */
	protected void resetAccountToOldValueInBean(MSPWorkOrder newWOBean, MSPWorkOrder oldWOBean) {
		if(newWOBean.getAccountID() == null) {
			newWOBean.setAccountID(oldWOBean.getAccountID());
		}
	}
}
