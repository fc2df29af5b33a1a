/*
 * Adds account awareness to the scheduled-request (PM task) helper. The scheduled-request query is
 * joined with its account mapping so that the built work order gets the account id. A template
 * check suspends the schedule's maintenance and throws coded error 11001 when the account isn't
 * linked to the request template, and two error hooks turn that code into a localized message and
 * log text. Separately, request_maintenance records of given accounts are bulk suspended, enabled
 * or deleted by paging through the list API as the system user. The shared instance comes from
 * getInstance.
 */
package com.calvodex.sdpod.v3api.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.MSPRequestMaintenanceUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPPMTaskUtil extends PMTaskUtil {
	private static Logger logger = Logger.getLogger(MSPPMTaskUtil.class.getName());
	public static final int PM_TASK_ACCOUNT_TEMPLATE_ASSOCIATION_ERROR = 11001;
    /**
     * The holder class is initialized on the first getInstance call, and the JVM runs that exactly
     * once. A configured PMTASK_UTIL class is used when present, otherwise a plain MSPPMTaskUtil.
     * If the lookup or the cast throws, instance stays null and getInstance returns null.
     */
    private static class ObjectHolder {
        public static  MSPPMTaskUtil instance = null;
        static {
            try {
            	instance = (MSPPMTaskUtil) ServiceDeskUtil.getUtilClassInstance("PMTASK_UTIL", null);
            	if(instance == null){
            		instance = new MSPPMTaskUtil();
            	}
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Unable to instantiate class for MSPPMTaskUtil:", e);
            }
        }
    }

    public static MSPPMTaskUtil getInstance() {
        return ObjectHolder.instance;
    }
    
    @Override
    public SelectQueryImpl getSReqSelectQuery(Long sReqID) throws Exception {
		SelectQueryImpl sq = super.getSReqSelectQuery(sReqID);
		// The account mapping is joined on WORKORDERID, and all of its columns are selected. This
		// puts the mapping row in the DataObject read by getModifiedBeanForSReq and
		// validateAndHandleMaintenanceSchedule.
		Join j1 = new Join("SWorkOrder", "SWorkOrderAccountMapping",
				new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" },
				2);
		
		sq.addJoin(j1);
		sq.addSelectColumn(Column.getColumn("SWorkOrderAccountMapping", "*"));
		return sq;

	}

    @Override
    protected void getModifiedBeanForSReq(DataObject sReqDO, WorkOrder woBean, JSONObject templateFields) throws Exception {    
    	super.getModifiedBeanForSReq(sReqDO, woBean, templateFields);
    	Long accountID = null;
    	// A schedule with no account mapping row leaves the bean's account untouched.
    	if(sReqDO.containsTable("SWorkOrderAccountMapping")){
			Row accRow = sReqDO.getRow("SWorkOrderAccountMapping");
			accountID = (Long) accRow.get("ACCOUNTID");
		}
    	if(accountID != null){
    		((MSPWorkOrder)woBean).setAccountID(accountID);
    	}
    }
    
    protected void validateAndHandleMaintenanceSchedule(Long sReqID, DataObject sReqDO)
			throws Exception {

		if(ServiceDeskUtil.isSCPLicense()) {//No need to fire for scp 
			return;
		}
		Row sWORow = sReqDO.getFirstRow("SWorkOrder");
		Long reqTemplateID = (Long) sWORow.get("TEMPLATEID");
		// Templates with a null or 0 id skip the account check.
		if (reqTemplateID == null || reqTemplateID.equals(0L)) {
			return;
		}
		
		Long accountId = (Long) sReqDO.getFirstValue(
				"SWorkOrderAccountMapping", "ACCOUNTID");
		ArrayList templateAccounts = MSPDeskUtil.getInstance().getAccountsForTemplate(reqTemplateID);
		// A null account list means no restriction. Otherwise the schedule's account must appear
		// in it. Example: with template accounts [5, 7], account 9 triggers the error.
		if (templateAccounts != null && !templateAccounts.contains(accountId)) {
			handleMaintenanceException(sReqID, PM_TASK_ACCOUNT_TEMPLATE_ASSOCIATION_ERROR,
                    "Account is not associated to Template");
		}
	}
    
    /**
     * The matching maintenance is suspended before the exception is built, so the suspension stays
     * in place even though this method never returns normally.
     */
    protected void handleMaintenanceException(Long sReqID, int errorCode, String exceptionMsg) throws Exception {
		MSPRequestMaintenanceUtil.getInstance().handleMaintenanceSuspendResume(sReqID, true, exceptionMsg);//Suspending the corresponding Request maintenance if there's any when an exception occurs
        ServiceDeskException exception = new ServiceDeskException( exceptionMsg );
        logger.log(Level.SEVERE,exception.getMessage());
        exception.setErrorCode( errorCode );
        throw exception;
    }
    
	/**
	 * Only code 11001 adds a message; other codes, and any SCP license, leave em unchanged.
	 */
	public void handleEntityMessageForError(EntityMessages em, int errorCode) {
		if (ServiceDeskUtil.isSCPLicense()) {
			return;
		}
		if (errorCode == PM_TASK_ACCOUNT_TEMPLATE_ASSOCIATION_ERROR) {
			em.addLocalizedMesasge(MessageType.FAILED, "msp.srequest.execute.failure.template.account.not.associated");
		}
	}
	
	@Override
	public String getErrorLogMessage(Long sReqID, int errorCode, String identifiedErrorMsg) {
		// A message from the base class takes priority. This only fills in text when the base
		// returned null and the license is not SCP.
		identifiedErrorMsg =  super.getErrorLogMessage(sReqID, errorCode, identifiedErrorMsg);
		if (identifiedErrorMsg != null || ServiceDeskUtil.isSCPLicense()) {
			return identifiedErrorMsg;
		}

		if (errorCode == PM_TASK_ACCOUNT_TEMPLATE_ASSOCIATION_ERROR) {
			identifiedErrorMsg =  "Can't create request from the defined scheduled request id " + sReqID.toString() +  ". Account is not associated to Template";
		}
		return identifiedErrorMsg;
	}

	/**
	 * Archive, reactivate and delete all go through handleAccountsMaintenances; only the
	 * operation, the convenience action and the comment differ.
	 */
	public void suspendMaintenancesOnArchivingAccounts(Long accountIDs[]) throws Exception {
		JSONObject inputData = new JSONObject();
		inputData.put("comments", "Suspending as account is archived");
		handleAccountsMaintenances(accountIDs, EntityOperation.UPDATE, "suspend", inputData);
	}
	
	public void enableMaintenancesOnActivatingAccounts(Long accountIDs[]) throws Exception {
		JSONObject inputData = new JSONObject();
		inputData.put("comments", "Enabling as account is re-activated");
		handleAccountsMaintenances(accountIDs, EntityOperation.UPDATE, "enable", inputData);
	}
	
	public void deleteAccountMaintenance(Long accountIDs[]) throws Exception {
		handleAccountsMaintenances(accountIDs, EntityOperation.DELETE, null, null);
	}
	
	/**
	 * Each pass lists up to 100 maintenance ids whose account is in accountIDs, then acts on that
	 * page with one bulk call. The loop ends when list_info reports no more rows, and a missing
	 * flag counts as false. Any failed list or bulk call logs and throws, which stops later pages
	 * while earlier pages stay applied.
	 */
	private void handleAccountsMaintenances(Long[] accountIDs, EntityOperation operation,
			String convenienceOperation, JSONObject inputData) throws Exception {
		String entityName = "request_maintenance";
		Entity entity = Entity.getByName(entityName);
		JSONObject searchCriteriaJSON = new JSONObject();
		searchCriteriaJSON.put("field", "account.id");
		searchCriteriaJSON.put("condition", "is");
		searchCriteriaJSON.put("values", accountIDs);
		JSONArray searchCriteriaArray = new JSONArray().put(searchCriteriaJSON);
		JSONArray fieldsRequired = new JSONArray();
		fieldsRequired.put("id");
		// The page size doubles as the step for start_index.
		int rowCount = 100;
		JSONObject listInfo = new JSONObject();
		listInfo.put("search_criteria", searchCriteriaArray);
		listInfo.put("row_count", rowCount);
		listInfo.put("fields_required", fieldsRequired);
		boolean hasMoreRows = true;
		int startIndex = 1;
		Long systemUserId = ServiceDeskUtil.getInstance().getSystemUser();
		while(hasMoreRows) {
			listInfo.put("start_index", startIndex);
			APIRequest entityListAPI = SDPAPIUtil
					.invokeListAPICall(entityName, listInfo, null, systemUserId, true, false);
			JSONObject listResultJSON = entityListAPI.result.er.getResultJSON(EntityOperation.GET);
			if (entityListAPI.er.getFinalStatus() == MessageType.SUCCESS) {
				JSONArray entitiesFetched = listResultJSON.getJSONArray(entity.getPluralName());
				Long[] entitiesToBeOperated = new Long[entitiesFetched.length()];
				for (int i = 0; i < entitiesFetched.length(); i++) {
					entitiesToBeOperated[i] = entitiesFetched.getJSONObject(i).optLong("id");
				}
				APIRequest apiRequest = null;
				if (EntityOperation.DELETE.equals(operation)) {
					apiRequest = SDPAPIUtil.invokeBulkDelete(entityName, entitiesToBeOperated, null, systemUserId, true,
							true, false, null, false);
				} else {
					apiRequest = SDPAPIUtil.invokeConvenienceOperation(entityName, entitiesToBeOperated, null,
							operation, inputData, systemUserId, true, true, convenienceOperation, null, false, false,
							null, false);
				}
				if ((apiRequest.er == null) || !SDPAPIUtil.isAPICallSuccessfull(apiRequest)
						|| apiRequest.result.er.getFinalStatus() != MessageType.SUCCESS) {
					logger.severe("Exception trying to handle " + entityName + " for " + operation + ": "
							+ apiRequest.result.er.getResultJSON(EntityOperation.GET));
					throw new Exception("Exception trying to handle " + entityName + " for " + operation);
				}

				hasMoreRows = listResultJSON.getJSONObject("list_info").optBoolean("has_more_rows");
				// For updates, start_index moves 1, 101, 201 and so on. For deletes it stays at 1,
				// because deleted records drop out of the list and the next batch again starts at
				// the first row; stepping forward would skip 100 records.
				if (!EntityOperation.DELETE.equals(operation)) {
					startIndex += rowCount;
				}
			} else {
				logger.severe("Exception trying to get " + entityName + " for " + operation + ": " + listResultJSON);
				throw new Exception("Exception trying to get " + entityName + " for " + operation);
			}
		}
		// Reached only after every page succeeded.
		logger.log(Level.INFO,"{0} operation on {1} completed successfully." , new Object[]{operation,entityName});
	}
}
