/*
 * Implements three request-level billing operations for the API: associating a contract with a
 * request, switching a request between billable and non-billable, and describing the
 * associate-contract form. Each public operation reads the request entity id and input JSON, runs
 * its matching validate method, which throws SDPAPIException on bad input, and then hands the work
 * to MSPBillingUtil. Any exception is caught and recorded in a local EntityMessages. The finally
 * block then reports either those messages or the ones already on apiRequest.er, choosing the
 * earlier list when any of its entries is not SUCCESS. Callers reach the class through a lazily
 * created shared instance from getInstance.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.form.AssociateContractForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPWOConvenienceOpUtil {

    /**
     * Shared instance, created on the first getInstance call; the class holds no other per-call
     * state, so all operations work only from their APIRequest argument.
     */
    private static MSPWOConvenienceOpUtil mspWoConvenienceOpUtil = null;
    private static final Logger LOGGER = Logger.getLogger(MSPWOConvenienceOpUtil.class.getName());

    public static MSPWOConvenienceOpUtil getInstance() throws Exception {

        if (mspWoConvenienceOpUtil == null) {
            mspWoConvenienceOpUtil = new MSPWOConvenienceOpUtil();
        }
        return mspWoConvenienceOpUtil;
    }

    /**
     * Associates the request identified by apiRequest.entityId with the contract in
     * accountcontract.id. It reads the three optional flags, validates them against the old and
     * new plan types, collects the request's worklog charges and passes a filled
     * AssociateContractForm to MSPBillingUtil.associateContract.
     */
    public APIResult associateContractConvenienceOperation(APIRequest apiRequest) throws Exception {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("associate_contract");
        try {

            boolean isInternalAPICall = false;
            // The transient skipParamValidation flag marks an internal call, which skips the
            // permission check here and the plan-type checks in validateAssociateContractInput; an
            // absent value leaves the call treated as external.
            if ((Boolean)apiRequest.getTransientValue("skipParamValidation") != null) {

                isInternalAPICall = (Boolean)apiRequest.getTransientValue("skipParamValidation") ? true : false;
            }
            if (!isInternalAPICall) {

                // Only external calls are checked for the associate-contract permission; without
                // it the call fails with error 4002, and the catch below records that failure.
                if ((!MSPDeskUtil.getInstance().hasPermissionToAssociateContract())) {


                    throw new SDPAPIException(4002);
                }
            }

            Long woID = apiRequest.entityId;
            // Defaults to -1 so that a missing or null accountcontract fails validation's
            // contractId < 1 check with 4001; optLong also yields 0 when the object lacks an id,
            // which fails the same way.
            Long contractId = -1l;
            boolean convertWorklogsVal = false;
            boolean markExistingWorklogsNonBillableVal = false;
            boolean markRequestAsNonBillableVal = false;
            JSONObject inputData = apiRequest.inputData.getInputJSON();

            if (inputData.has("accountcontract") && !inputData.isNull("accountcontract")) {

                contractId = inputData.getJSONObject("accountcontract").optLong("id");
            }
            // A key that is present but null is treated like a missing key and leaves the flag
            // false; validation still inspects inputData.has separately, so presence and value
            // both matter.
            if (inputData.has("convertworklogs") && !inputData.isNull("convertworklogs")) {

                convertWorklogsVal = inputData.optBoolean("convertworklogs");
            }
            if (inputData.has("markexistingworklogsnonbillable") && !inputData.isNull("markexistingworklogsnonbillable")) {

                markExistingWorklogsNonBillableVal = inputData.optBoolean("markexistingworklogsnonbillable");
            }
            if (inputData.has("markrequestasnonbillable") && !inputData.isNull("markrequestasnonbillable")) {

                markRequestAsNonBillableVal = inputData.optBoolean("markrequestasnonbillable");
            }

            // Validation runs before any billing query, so invalid input stops here with an
            // SDPAPIException and nothing is changed.
            validateAssociateContractInput(contractId, woID, inputData, convertWorklogsVal, markExistingWorklogsNonBillableVal, markRequestAsNonBillableVal, isInternalAPICall);

            //Logic for associating contracts.
            LOGGER.log(Level.INFO, "Going to associate request {0} with contract {1}", new Object[]{woID, contractId});

            // Task worklogs are included only when billing settings allow it. The
            // WorkOrderToCharge columns are added so that chargesDO carries the charge rows of
            // every selected worklog into associateContract.
            boolean includeTaskWorklogs = MSPBillingUtil.getInstance().canAllowTaskWorklogBilling(null, null);
            SelectQueryImpl sq = MSPBillingUtil.getInstance().getQueryForWorkLogsOfWorkOrder(woID, includeTaskWorklogs);
            sq.addSelectColumn(Column.getColumn("WorkOrderToCharge", "*"));
            DataObject chargesDO = DataAccessUtil.getInstance().get(sq);
            // The plan type of the new contract, not the old one, is what setParamValueOn uses to
            // decide each form flag below.
            String currPlanType = MSPBillingUtil.getInstance().getServicePlanForContract(contractId).getPlanType();

            AssociateContractForm f = new AssociateContractForm();
            f.setContractId(String.valueOf(contractId));

            // Each form field is set to "on" only when setParamValueOn returns true for the input
            // flag and plan type; otherwise the field is left unset on the form.
            if (MSPBillingUtil.getInstance().setParamValueOn(convertWorklogsVal, "convertworklogs", currPlanType)) {
                LOGGER.log(Level.INFO, "Setting convertWorklogs 'on' as inputData or worklog level conversion is not applicable");
                f.setConvertWorklogs("on");
            }
            if (MSPBillingUtil.getInstance().setParamValueOn(markExistingWorklogsNonBillableVal, "markexistingworklogsnonbillable", currPlanType)) {

                LOGGER.log(Level.INFO, "Setting markExistingWorklogsNonBillableVal 'on' as inputData");
                f.setNonBillable("on");

            }
            if (MSPBillingUtil.getInstance().setParamValueOn(markRequestAsNonBillableVal, "markrequestasnonbillable", currPlanType)) {
                LOGGER.log(Level.INFO, "Setting setMarkRequestAsNonBillable 'on' as inputData");
                f.setMarkRequestAsNonBillable("on");
            }

            // Performs the association itself using the form, the prefetched charges and a fixed
            // true argument.
            MSPBillingUtil.getInstance().associateContract(woID, f, chargesDO, true);
        } catch (Exception ex) {

            LOGGER.log(Level.SEVERE, "Exception while associating contract with request " + apiRequest.entityId);
            ex.printStackTrace();
            em.addFailure(ex);
        } finally {

            // Earlier messages win when any is not SUCCESS. For example, if er holds one failed
            // message, the response carries er's list and em is dropped even if em has its own
            // failure. An empty or all-success list falls back to em.
            if (apiRequest.er.getMessages() != null) {

                boolean hasFailure = false;
                List<EntityMessages> msgs = apiRequest.er.getMessages();

                for (EntityMessages msg : msgs) {

                    if (MessageType.SUCCESS != msg.getFinalStatus()) {
                        hasFailure = true;
                    }
                }
                if (hasFailure) {
                    response.addMessages(apiRequest.er.getMessages());
                } else {
                    response.addMessages(em);
                }
            } else{
                response.addMessages(em);
            }

        }


        return new APIResult(response);
    }

    /**
     * Flips the billable state of the request's current contract billing. For Charge Per Incident
     * plans it also adjusts the consumed unit count, and it records a REQBILL or REQNONBILL
     * history entry with the optional comments.
     */
    public APIResult updateRequestBillability(APIRequest apiRequest) throws Exception {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("markbillability");
        try {

            JSONObject inputData = apiRequest.inputData.getInputJSON();
            Long woID = apiRequest.entityId;
            // A missing billable key yields false, so such a call is handled as a request to mark
            // the request non-billable.
            boolean isBillable = inputData.optBoolean("billable");
            boolean unBillOldWorklogs = false;
            String comments = null;

            if (inputData.has("unbilloldworklogs") && !inputData.isNull("unbilloldworklogs")) {
                unBillOldWorklogs = inputData.optBoolean("unbilloldworklogs");
            }

            if (inputData.has("comments") && !inputData.isNull("comments")) {
                comments = inputData.getString("comments");
            }

            // The request's current contract; validation rejects a null or non-positive id,
            // because billability is only meaningful under a contract.
            Long contractId = MSPBillingUtil.getInstance().getContractId(woID);

            validateUpdateBillabilityRequest(woID, contractId, inputData, isBillable);

            String planType = MSPBillingUtil.getInstance().getServicePlanForContract(contractId).getPlanType();
            Boolean woClosed = MSPWorkOrderUtil.getInstance().isWorkOrderClosed(woID);
            String operation = null;


            if (isBillable) {

                operation = "REQBILL";
                MSPBillingUtil.getInstance().markRequestBillable(woID, planType);
                // For a closed Charge Per Incident request on an active contract whose billing
                // status is NOT_BILLED, one unit is added to the contract's consumption. The
                // status is read after markRequestBillable has run, so it reflects the new
                // marking.
                if("Charge Per Incident".equals(planType) && woClosed && MSPBillingUtil.getInstance().isActiveContract(contractId) && MSPBillingUtil.NOT_BILLED.equals(MSPBillingUtil.getInstance().getWorkOrderBillingStatus(woID))){
                    MSPBillingUtil.getInstance().addConsumedUnits(contractId, 1L, 0L, woID, null);
                }

            } else {

                operation = "REQNONBILL";
                MSPBillingUtil.getInstance().markRequestNonBillable(woID, planType, unBillOldWorklogs);
                // Mirrors the billable branch by removing one consumed unit under the same
                // conditions, read after markRequestNonBillable has run.
                if("Charge Per Incident".equals(planType) && woClosed && MSPBillingUtil.getInstance().isActiveContract(contractId) && MSPBillingUtil.NOT_BILLED.equals(MSPBillingUtil.getInstance().getWorkOrderBillingStatus(woID))){
                    MSPBillingUtil.getInstance().addConsumedUnits(contractId, -1L, 0L, woID, null);
                }
            }

            // The history row is built in a fresh DataObject and persisted only by the add call,
            // after the billability change has succeeded.
            DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
            MSPBillingUtil.getInstance().addHistory(woID, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), dobj, comments, operation);
            ResourcesUtil.getInstance().add(dobj);
        } catch (Exception ex) {

            LOGGER.log(Level.SEVERE, "Exception while updating request billability" + apiRequest.entityId);
            ex.printStackTrace();
            em.addFailure(ex);
        } finally {

            if (apiRequest.er.getMessages() != null) {

                boolean hasFailure = false;
                List<EntityMessages> msgs = apiRequest.er.getMessages();

                for (EntityMessages msg : msgs) {

                    if (MessageType.SUCCESS != msg.getFinalStatus()) {
                        hasFailure = true;
                    }
                }
                if (hasFailure) {
                    response.addMessages(apiRequest.er.getMessages());
                } else {
                    response.addMessages(em);
                }
            } else{
                response.addMessages(em);
            }

        }
        return new APIResult(response);
    }

    /**
     * Builds the associate-contract form description: checkbox fields whose defaults come from
     * global configuration, a lookup field for the contract, and the request's current contract
     * when it has one.
     */
    public APIResult getDetailsForAssociateContractForm(APIRequest apiRequest) throws Exception {

        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("associate_contract_form");
        try {

            apiRequest.inputData.getInputJSON();
            Long woID = apiRequest.entityId;

            // Rejects with 4002 when the user lacks permission or contract change in requests is
            // disabled, and with 4001 when this request cannot take a billing contract.
            validateAssociateContractFormActionCall(woID);

            JSONObject returnJson = new JSONObject();
            JSONObject fieldsJson = new JSONObject();

            // The convertworklogs checkbox appears only when worklog-level contract change is
            // allowed. Its default is true only when the ConvertAllWorklogs setting equals "on",
            // compared ignoring case.
            if (MSPDeskUtil.getInstance().canChangeContractAtWorklogLevel()) {

                JSONObject convertWorklogsJson = new JSONObject();
                convertWorklogsJson.put("display_type", "CheckBox");                               //No I18N
                convertWorklogsJson.put("default_value", GlobalConfigUtil.getInstance().getGlobalConfigValue("ConvertAllWorklogs", "AssociateContract").equalsIgnoreCase("on"));  //No I18N
                fieldsJson.put("convertworklogs", convertWorklogsJson);
            }

            // The worklog non-billable checkbox appears only when the worklog billable field can
            // be modified, which matches the check validateAssociateContractInput applies to that
            // input.
            if (MSPDeskUtil.getInstance().canModifyIsBillableWorkLogField()) {

                JSONObject markWorklogsNonBillableJson = new JSONObject();
                markWorklogsNonBillableJson.put("display_type", "CheckBox");                               //No I18N
                markWorklogsNonBillableJson.put("default_value", GlobalConfigUtil.getInstance().getGlobalConfigValue("MarkExistingWorklogsNonBillable", "AssociateContract").equalsIgnoreCase("on"));  //No I18N
                fieldsJson.put("markexistingworklogsnonbillable", markWorklogsNonBillableJson);
            }


            // This checkbox is always offered, even though validation later rejects a true value
            // for Fixed Charge plans.
            JSONObject markReqNonBillableJson = new JSONObject();
            markReqNonBillableJson.put("display_type", "CheckBox");                               //No I18N
            markReqNonBillableJson.put("default_value", GlobalConfigUtil.getInstance().getGlobalConfigValue("MarkRequestNonBillable", "AssociateContract").equalsIgnoreCase("on"));  //No I18N
            fieldsJson.put("markrequestasnonbillable", markReqNonBillableJson);

            JSONObject accountContractJson = new JSONObject();
            accountContractJson.put("lookup_entity", "accountcontract");                               //No I18N
            accountContractJson.put("type", "lookup");                                 //No I18N
            // Points the lookup at the request's contract sub-resource; for request 42 the href is
            // "/requests/42/accountcontract".
            accountContractJson.put("href", "/requests/" + woID + "/accountcontract");
            accountContractJson.put("lookup_field", "name");
            fieldsJson.put("accountcontract", accountContractJson);

            returnJson.put("fields", fieldsJson);

            //Now for the existing contract information.
            JSONObject contractInfoJSON = new JSONObject();
            Long contractId = MSPBillingUtil.getInstance().getContractId(woID);

            // contractInfo is added only for a positive contract id; with no current contract the
            // key is absent from the returned data.
            if (contractId != null && contractId > 0) {

                contractInfoJSON.put("id", contractId);
                contractInfoJSON.put("name", MSPBillingUtil.getInstance().getContractNameFromContractId(contractId));
                contractInfoJSON.put("plantype", MSPBillingUtil.getInstance().getServicePlanForContract(contractId).getPlanType());
                returnJson.put("contractInfo", contractInfoJSON);
            }

            response.setData(returnJson);
            // On success em is added here, and the finally block then adds its chosen messages as
            // well.
            response.addMessages(em);

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while retrieving details of associate contract form" + apiRequest.entityId);
            ex.printStackTrace();
            em.addFailure(ex);
        } finally {

            if (apiRequest.er.getMessages() != null) {

                boolean hasFailure = false;
                List<EntityMessages> msgs = apiRequest.er.getMessages();

                for (EntityMessages msg : msgs) {

                    if (MessageType.SUCCESS != msg.getFinalStatus()) {
                        hasFailure = true;
                    }
                }
                if (hasFailure) {
                    response.addMessages(apiRequest.er.getMessages());
                } else {
                    response.addMessages(em);
                }
            } else {
                response.addMessages(em);
            }

        }
        return new APIResult(response);
    }

    /**
     *handle all the validations related to the associate contract input data.
     * @throws Exception
     */
    public void validateAssociateContractInput(Long contractId, Long woID, JSONObject inputData, boolean convertWorklog, boolean markExistingWorklogsNonBillable, boolean markRequestAsNonBillable, boolean isInternalAPICall) throws Exception {

        // The bundle supplies user-specific text for the validation error messages thrown below.
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserIdFromAPIContext());

        // This check applies to internal calls too, so every association needs a positive contract
        // id.
        if (contractId == null || contractId < 1) {
            throw new SDPAPIException(4001, "accountcontract");
        }
        if (!isInternalAPICall) {

            Long oldContractID = MSPBillingUtil.getInstance().getContractId(woID);
            String currPlanType = MSPBillingUtil.getInstance().getServicePlanForContract(contractId).getPlanType();
            String prevPlanType = null;

            // With no previous contract, prevPlanType stays null, so
            // currPlanType.equals(prevPlanType) is false and an explicit false convertworklogs
            // gets the "different plan types" error.
            if (oldContractID != null && oldContractID >= 1) {

                prevPlanType = MSPBillingUtil.getInstance().getServicePlanForContract(oldContractID).getPlanType();
            } else {

                oldContractID = 0l;
            }

            //Now validation for convert worklogs param.
            if (inputData.has("convertworklogs") && !convertWorklog) {

                if ("Charge Per Hour".equals(currPlanType) && "Charge Per Hour".equals(prevPlanType) && !MSPDeskUtil.getInstance().canChangeContractAtWorklogLevel()) {

                    throw new SDPAPIException(bnd.getString("sdp.invalid.convertworklogs.globalconfig"), 4001, "convertWorklogs");
                } else if (!currPlanType.equals(prevPlanType)) {

                    throw new SDPAPIException(bnd.getString("sdp.invalid.convertworklogs.prevcurrtype.different"), 4001, "convertWorklogs");
                } else if ("Charge Per Incident".equals(currPlanType) || "Fixed Charge".equals(currPlanType)) {

                    throw new SDPAPIException(bnd.getString("sdp.invalid.convertworklogs.incident.fixed"), 4001, "convertWorklogs");
                }
            }

            //Now validation for markExistingWorklogsNonBillable which we can pass as input.
            if (inputData.has("markexistingworklogsnonbillable")) {

                boolean markExistingWorklogsNonBillablefromSettings = GlobalConfigUtil.getInstance().getGlobalConfigValue("MarkExistingWorklogsNonBillable", "AssociateContract").equalsIgnoreCase("on");
                if ("Charge Per Incident".equals(currPlanType) || "Fixed Charge".equals(currPlanType)) {

                    throw new SDPAPIException(bnd.getString("sdp.invalid.markExistingWorklogsNonBillable.present"), 4001, "markExistingWorklogsNonBillable");
                } else if ("Charge Per Hour".equals(currPlanType) && !MSPDeskUtil.getInstance().canModifyIsBillableWorkLogField() && !(markExistingWorklogsNonBillable == markExistingWorklogsNonBillablefromSettings)) {

                    throw new SDPAPIException(bnd.getString("sdp.invalid.markExistingWorklogsNonBillable.differfrom.globalconfig"), 4001, "markExistingWorklogsNonBillable");
                }
            }

            //Now validation for markReqNonBillable which we can pass as input.
            if (markRequestAsNonBillable && "Fixed Charge".equals(currPlanType)) {

                throw new SDPAPIException(bnd.getString("sdp.invalid.markReqNonBillable.fixed"), 4001, "markrequestasnonbillable");
            }
        }

        // Final check for both internal and external calls that the contract is valid for this
        // request and the account it belongs to.
        if (!MSPBillingUtil.getInstance().validateReqContractForAPI(woID, MSPDeskUtil.getInstance().getWOAccountId(woID), contractId)) {
            throw new SDPAPIException(4001, "accountcontract");
        }

    }

    /*
     *handle validations related to api when a request is marked as bllable/non billable.
     */
    public void validateUpdateBillabilityRequest(Long woId, Long contractId, JSONObject inputData, boolean isBillable) throws Exception {

        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserIdFromAPIContext());

        // Without a current contract there is no billability to change, so the request is rejected
        // against requestid.
        if (contractId == null || contractId < 1) {
            throw new SDPAPIException(bnd.getString("msp.inventory.detailRequest.nocontract"), 4001, "requestid");
        }

        // Unlike validateAssociateContractInput, this reads the plan of the request's existing
        // contract.
        String planType = MSPBillingUtil.getInstance().getServicePlanForContract(contractId).getPlanType();

        if (planType.equals("Fixed Charge")) {

            throw new SDPAPIException(bnd.getString("msp.plantype.fixed.billability.cannot.change"), 4001, "requestid");
        }

        // A no-op change is rejected with 18304; for example, billable true on a request already
        // billable gives the "already billable" message.
        if (isBillable == MSPBillingUtil.getInstance().isBillable(woId)) {

            if (isBillable) {

                throw new SDPAPIException(bnd.getString("msp.req.already.billable"), 18304);
            }
            throw new SDPAPIException(bnd.getString("msp.req.already.notbillable"), 18304);
        }

        // A sent unbilloldworklogs passes only when marking non-billable, worklog billability is
        // modifiable and the plan is not Charge Per Incident; Fixed Charge has already been
        // rejected above.
        if (inputData.has("unbilloldworklogs")) {

            if (isBillable) {

                throw new SDPAPIException(bnd.getString("msp.unbillworklogs.not.supportedon.reqbillable"), 4001, "unbilloldworklogs");
            } else if (!MSPDeskUtil.getInstance().canModifyIsBillableWorkLogField()) {

                throw new SDPAPIException(bnd.getString("msp.worklog.billability.cannot.be.modified"), 4001, "unbilloldworklogs");
            } else if ("Charge Per Incident".equals(planType)) {

                throw new SDPAPIException(bnd.getString("msp.unbillworklogs.not.supportedfor.incidentcontract"), 4001, "unbilloldworklogs");
            }
        }
    }

    /*
     *validations related to associate contract form
     */
    public void validateAssociateContractFormActionCall(Long woId) throws Exception {


        // The permission and the global contract-change setting are checked first with 4002, and
        // only then the request-specific eligibility, which gives 4001 against requestid.
        if (!MSPDeskUtil.getInstance().hasPermissionToAssociateContract() || !MSPBillingUtil.getInstance().allowBillingContractChangeInRequest()) {

            throw new SDPAPIException(4002);

        } else if (!MSPBillingUtil.getInstance().canAssociateBillingContract(woId)) {

            throw new SDPAPIException(4001, "requestid");
        }

    }
}
