/*
 * Validates and prepares work-order beans so that requester, template, category, site, service
 * category and service SLA agree with the work order's account. Before any field checks,
 * validateAndPreProcess rejects nulled account or site references and resolves account and site
 * IDs from names. invokePreDBInputValidations then runs the account checks ahead of the parent's,
 * and validateAndSetCSI and validateAndSetSGT put the category and site checks ahead of the
 * parent's own. Most checks run only on add or when the field or the account changed. A value the
 * caller supplied that fails a check throws SDPAPIException, while a value made stale only by an
 * account change is cleared or replaced.
 */
package com.calvodex.servicedesk.workorder.util;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.MSPSCSLAAssociationUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPWOTemplateUtil;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.workorder.MSPWorkOrderAPIUtil;
import com.calvodex.servicedesk.setup.util.MSPCSIUtil;
import com.calvodex.servicedesk.utils.MSPServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.MSPAPIUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPWorkOrderValidationUtil extends WorkOrderValidationUtil {

    /**
     * Set once in the constructor and used only to log warnings before a validation exception is
     * thrown.
     */
    private MSPWorkOrderAPIUtil woAPIUtil = null;
    private static Logger logger = Logger.getLogger(MSPWorkOrderValidationUtil .class.getName());

    /**
     * The holder class is loaded on the first call, so the instance is built then; if building it
     * throws, the error is logged and this returns null.
     */
    public static MSPWorkOrderValidationUtil getInstance() {
        return MSPWorkOrderValidationUtil.ObjectHolder.instance;
    }

    public MSPWorkOrderValidationUtil() throws Exception {
        woAPIUtil = MSPWorkOrderAPIUtil.getInstance();
    }

    private static class ObjectHolder {

        public static MSPWorkOrderValidationUtil instance;
        static
        {
            try {
            	ServiceDeskUtil.getInstance();
                // A class registered under this key replaces this one, so it must be this class or
                // a subclass; with no registration a plain instance is built.
                instance = (MSPWorkOrderValidationUtil) ServiceDeskUtil.getUtilClassInstance("WORKORDERVALIDATION_UTIL",null);
                if(instance == null) {
                	instance = new MSPWorkOrderValidationUtil();
                }
            } catch (Exception e) {
                Logger.getLogger(MSPWorkOrderValidationUtil.class.getName()).log(Level.SEVERE, "Unable to instantiate class for MSPWorkOrderValidationUtil:", e);
            }
        }
    }

    /**
     * Account checks run first, so the parent's checks see any account, site or field value they
     * reset.
     */
    @Override
    public void invokePreDBInputValidations(APIRequest request, WorkOrder woOldBean, WorkOrder woNewBean, Map<String, FieldDiff> diff) throws SDPAPIException, Exception {
        preDBInputValidations(request, woOldBean, woNewBean);
        super.invokePreDBInputValidations(request, woOldBean, woNewBean, diff);
    }

    public void preDBInputValidations(APIRequest request, WorkOrder woOldBean, WorkOrder woNewBean) throws SDPAPIException, Exception {
        // Under the SCP license none of the account checks below run.
        if (ServiceDeskUtil.isSCPLicense()) {
            return;
        }

        EntityOperation operation = request.operation;
        // Both beans are cast to MSPWorkOrder, so callers must pass that subtype.
        Long reqAccountId = ((MSPWorkOrder) woNewBean).getAccountID();
        boolean isAccountChanged = false;
        // On add, isAccountChanged stays false; each check treats ADD as its own trigger instead.
        if (EntityOperation.UPDATE.equals(operation)) {
            restrictAccountChange(request, woOldBean, woNewBean);
            Long oldAccountId = woOldBean == null ? null : ((MSPWorkOrder) woOldBean).getAccountID();
            isAccountChanged = differentLongValues(oldAccountId, reqAccountId);
        }

        // The requester check runs first because, on a mail-created add, it can replace the
        // account and site, and the later checks then validate against the replaced account.
        validateRequester(operation, woOldBean, woNewBean, isAccountChanged);
        validateTemplateAssociation(operation, woOldBean, woNewBean, isAccountChanged);
        validateAndSetServiceCategory(operation, woOldBean, woNewBean, isAccountChanged);
        validateAndSetServiceSLA(operation, woOldBean, woNewBean, isAccountChanged, request);
    }

    /**
     * Only a mail-created add is repaired: a technician gets the MSP organization, any other
     * requester gets their own account, and the site becomes that account's default (or null when
     * no account is found). Every other caller gets error 20004.
     */
    private void handleRequesterAccountMismatch(MSPWorkOrder woBean, WorkOrderTransientObject woTrans, EntityOperation operation, Long requesterId, boolean isTechnician) throws SDPAPIException, Exception {

        if (EntityOperation.ADD.equals(operation) && woTrans.getIsFromMail()) {
            logger.log(Level.INFO, "Requester-Site Validation Failed. So setting default site and account.");
            Long accountID = null;
            if (isTechnician) {
                accountID = AccountUtil.getInstance().getMSPOrganization();
            } else {
                accountID = AccountUtil.getInstance().getRequesterAccount(requesterId);
            }
            woBean.setAccountID(accountID);
            if (accountID != null) {
                Long siteID = AccountUtil.getInstance().getDefaultSiteForAccount(accountID);
                woBean.setSiteID(siteID);
            } else {
                woBean.setSiteID(null);
            }
            return;
        }
        throw new SDPAPIException("sdp.api.v3.validation.account.site.name.invalid", 20004);
    }

    @Override
	public void validateAndSetCSI(EntityOperation entityOperation, WorkOrder oldBean, WorkOrder newBean) throws SDPAPIException, Exception {
	    validateAndSetAccountCategory(entityOperation, oldBean, newBean);
        super.validateAndSetCSI(entityOperation, oldBean, newBean);
    }

    /**
     * A missing category skips the check. A category that is valid for the account is kept. A
     * category that was added or changed throws 20002. A category made invalid only by an account
     * change is cleared: an update moving account 10 to 20 with category 7 unchanged and not valid
     * for 20 leaves category null.
     */
    public void validateAndSetAccountCategory(EntityOperation operation, WorkOrder oldBean, WorkOrder newBean) throws SDPAPIException, Exception {

        logger.info("Inside validateAndSetAccountCategory");
        Long newCategoryId = newBean.getCategoryID();
        if (newCategoryId == null) {
            return;
        }
        Long newAccountId = ((MSPWorkOrder) newBean).getAccountID();
        Long oldAccountId = null;
        Long oldCategoryId = null;
        if (oldBean != null) {
            oldAccountId = ((MSPWorkOrder) oldBean).getAccountID();
            oldCategoryId = oldBean.getCategoryID();
        }
        boolean isCategoryModified = differentLongValues(oldCategoryId, newCategoryId);
        // The account change is found here by comparing the two beans, not through the
        // isAccountChanged flag used by the other checks.
        if (EntityOperation.ADD.equals(operation) || isCategoryModified || differentLongValues(oldAccountId, newAccountId)) {
            if (MSPCSIUtil.getInstance().isCategoryValidForAccount(newCategoryId, newAccountId)) {
                return;
            }
            if (EntityOperation.ADD.equals(operation) || isCategoryModified) {
                woAPIUtil.logWarningMessage(this, "Account Category validation failed. Field : Account, Category");
                throw new SDPAPIException("sdp.api.v3.validation.account.category.invalid", 20002, "category");
            }
            newBean.setCategoryID(null);
        }
    }

	@Override
	public void validateAndSetSGT(EntityOperation entityOperation, WorkOrder oldBean, WorkOrder newBean) throws SDPAPIException, Exception {
	    validateAndSetAccountSite(entityOperation, oldBean, newBean);
		super.validateAndSetSGT(entityOperation, oldBean, newBean);
	}

	/**
	 * Follows the same rules as the category check, except that a site made invalid only by an
	 * account change is replaced with the account's default site read from the DB, not cleared.
	 */
	private void validateAndSetAccountSite(EntityOperation entityOperation, WorkOrder oldBean, WorkOrder newBean) throws Exception {
		Long newSiteId = newBean.getSiteID();
		if (newSiteId == null) {
			return;
		}
		Long newAccountId = ((MSPWorkOrder)newBean).getAccountID();
		Long oldAccountId = null;
		Long oldSiteId = null;

		if(oldBean !=null) {
			oldAccountId = ((MSPWorkOrder)oldBean).getAccountID();
			oldSiteId = oldBean.getSiteID();
		}
		boolean isSiteChanged = differentLongValues(newSiteId, oldSiteId);
		if(EntityOperation.ADD.equals(entityOperation) || isSiteChanged || differentLongValues(newAccountId, oldAccountId)){
		
			if(isSiteValidForAccount(newSiteId,newAccountId)) {
				return;
			}
			if(EntityOperation.ADD.equals(entityOperation) || isSiteChanged) {
				woAPIUtil.logWarningMessage(this, "Account Site validation failed. Field : Account, Site");
				throw new SDPAPIException("sdp.api.v3.validation.account.site.invalid",20001,"site");
			}	
			newBean.setSiteID(AccountUtil.getInstance().getDefaultSiteForAccountFromDB(newAccountId));
		}
	}

	/**
	 * A null account is never valid. A site that no longer exists is looked up among deleted
	 * sites, and when neither lookup finds an account the equals call returns false.
	 */
	private boolean isSiteValidForAccount(Long siteId, Long accountId) throws Exception {

		if(accountId == null) {
			return false;
		}
		Long siteAccountId = AccountUtil.getInstance().getAccountForSite(siteId);
		if(siteAccountId == null) { //if the site is deleted, look up its account among deleted sites
			siteAccountId = AccountUtil.getInstance().getAccountForDeletedSite(siteId);
		}
		return accountId.equals(siteAccountId);
	}

    /**
     * A template that was added or changed must be associated with the account, or error 20003 is
     * thrown. When only the account changed, the first guard is passed but the second is not, so
     * the template is left as it is.
     */
    private void validateTemplateAssociation(EntityOperation entityOperation, WorkOrder oldBean, WorkOrder newBean, boolean isAccountChanged) throws Exception {

        logger.info("Inside validateAndSetAccountCategory");
        Long newTemplateId = newBean.getTemplateID();
        if (newTemplateId == null) {
            return;
        }
        Long newAccountId = ((MSPWorkOrder) newBean).getAccountID();
        Long oldTemplateId = oldBean == null ? null : oldBean.getTemplateID();
        boolean isTemplateModified = differentLongValues(oldTemplateId, newTemplateId);
        if (!EntityOperation.ADD.equals(entityOperation) && !isTemplateModified && !isAccountChanged) {
            return;
        }
        if (EntityOperation.ADD.equals(entityOperation) || isTemplateModified) {
            if (MSPWOTemplateUtil.getInstance().isTemplateAssociatedToAccount(newTemplateId, newAccountId)) {
                return;
            }
            woAPIUtil.logWarningMessage(this, "Account Template validation failed. Field : Account, Template");
            throw new SDPAPIException("sdp.api.v3.validation.account.template.invalid", 20003, "template");
        }
    }

    /**
     * The transient object comes from the APIRequest in the current APIContext, not from the
     * request passed to preDBInputValidations. The check runs on add, on a requester change or on
     * an account change, and only when doRequesterAccountValidation says so.
     */
    private void validateRequester(EntityOperation operation, WorkOrder oldBean, WorkOrder newBean, boolean isAccountChanged) throws Exception {
        logger.info("Inside validateAndSetAccountSite");
        Long requesterId = newBean.getRequesterID();
        if (requesterId == null) {
        	return;
        }
        MSPWorkOrder mspWoNewBean = (MSPWorkOrder) newBean;
        APIRequest apiRequest = APIContext.getAPIRequest();
        WorkOrderTransientObject woTransObj = MSPWorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);

        Long newAccountId = mspWoNewBean.getAccountID();
        Long oldRequesterId = oldBean == null ? null : oldBean.getRequesterID();
        boolean isRequesterChanged = differentLongValues(oldRequesterId, requesterId);
        if (EntityOperation.ADD.equals(operation) || isRequesterChanged || isAccountChanged) {
        	logger.log(Level.FINE, "AccountID from new bean: {0}", newAccountId);
            if (doRequesterAccountValidation(mspWoNewBean,(MSPWorkOrder) oldBean, operation, woTransObj)) {
                boolean isTechnician = HdServiceDeskUtil.getInstance().isTechnicianCheck(requesterId);
                if (isTechnician) {
                    // A technician can log a request under the MSP organization or under any
                    // account in their user accounts; a null account is not checked.
                    if (newAccountId != null && !AccountUtil.getInstance().getMSPOrganization().equals(newAccountId)) {
                        ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts(requesterId);
                        if (!userAccounts.contains(newAccountId)) {
                        	handleRequesterAccountMismatch(mspWoNewBean, woTransObj, operation, requesterId, true);
                        }
                    }
                } else {
                    Long requesterAccount = AccountUtil.getInstance().getRequesterAccount(requesterId);
                    logger.log(Level.FINE, "Requester has been changed and belongs to Account:{0}", requesterAccount);
                    // Null-safe comparison: a requester with no account matches a work order with
                    // no account.
                    if (differentLongValues(newAccountId, requesterAccount)) {
                    	handleRequesterAccountMismatch(mspWoNewBean, woTransObj, operation, requesterId, false);
                    }
                }
            }
        }
    }
    
    /**
     * A category the caller added or changed that is not in the account's list throws 20006; on a
     * pure account change the rules below decide whether it is kept.
     */
    private void validateAndSetServiceCategory(EntityOperation entityOperation, WorkOrder oldBean, WorkOrder newBean, boolean isAccountChanged) throws Exception {
        if (ServiceDeskUtil.isSCPLicense()) {
            return;
        }
    	Long newServiceCategoryId = newBean.getServiceCategoryID();
    	if(newServiceCategoryId == null) {
    		return;
    	}

    	Long newAccountId = ((MSPWorkOrder)newBean).getAccountID();

    	Long oldServiceCategoryId = oldBean == null ? null : oldBean.getServiceCategoryID();
    	boolean isServiceCategoryModified = differentLongValues(oldServiceCategoryId, newServiceCategoryId);

    	if(!EntityOperation.ADD.equals(entityOperation) && !isServiceCategoryModified && !isAccountChanged) { //Account change also handled, so that the service cat will be removed if needed.
    		return;
    	}

    	//New Service Category found in MSP table for the given Account ID
    	if (MSPServiceCatalogUtil.getInstance().getServiceCategoriesListForAccount(newAccountId).contains(newServiceCategoryId)) {
    		return;
    	}

    	if(EntityOperation.ADD.equals(entityOperation) || isServiceCategoryModified) {
    		woAPIUtil.logWarningMessage(this, "Account Service Category validation failed. Field : Account, Category");
    		throw new SDPAPIException("sdp.api.v3.validation.account.service.category.invalid",20006,"service_category");
    	}

    	// After an account change, a category that is the parent service of the work order's
    	// catalog template is kept; any other category not in the account's list is cleared.
    	Long templateId = newBean.getTemplateID();
    	if(templateId != null && MSPServiceCatalogUtil.getInstance().isCatalogTemplate(templateId)) {
    		Long templateServiceCategoryId = MSPWOTemplateUtil.getInstance().getParentService(templateId);
    		if(newServiceCategoryId.equals(templateServiceCategoryId)) {
    			return; //No need to nullify the new Service Category if the account is not associated to it but associated to the template 
    					//so that the relation between the user changed account and the template associated service is not broken.
    		}
    	}
    	newBean.setServiceCategoryID(null);

    }

    /**
     * Applies only to service requests that carry a service SLA. The SLA is validated against the
     * account and the template by MSPSCSLAAssociationUtil.
     */
    private void validateAndSetServiceSLA(EntityOperation entityOperation, WorkOrder oldBean, WorkOrder newBean, boolean isAccountChanged, APIRequest apiRequest) throws Exception {

        if (!newBean.getIsServiceRequest()) {
            return;
        }

        Long newServiceSLAId = newBean.getServiceSLAId();
        if (newServiceSLAId == null) {
            return;
        }

        Long newAccountId = ((MSPWorkOrder) newBean).getAccountID();

        Long oldServiceSLAId = oldBean == null ? null : oldBean.getServiceSLAId();
        boolean isServiceSLAModified = differentLongValues(newServiceSLAId, oldServiceSLAId);

        if (EntityOperation.ADD.equals(entityOperation) || isServiceSLAModified || isAccountChanged) {
            MSPSCSLAAssociationUtil mspSLATempAssociateUtil = MSPSCSLAAssociationUtil.getInstance();
            try {
                mspSLATempAssociateUtil.validateAccountAndTemplate(newAccountId, newBean.getEntityBeanObject("service_sla"), apiRequest.entity);
            } catch (SDPAPIException e) {
                // Error 4001 caused only by an account change clears the SLA. The same error on
                // add or on an SLA change, and every other error, is rethrown.
                if (4001 == e.getErrorCode() && !EntityOperation.ADD.equals(entityOperation) && !isServiceSLAModified) {
                    newBean.setServiceSLAId(null);
                } else {
                    throw e;
                }
            }

        }
    }

    
    /**
     * Compares the values as strings so nulls need no special case: null and null give "null"
     * twice, so they are not different; 5 and null give "5" and "null", so they are different.
     */
    private boolean differentLongValues(Long val1, Long val2) {
    	return !String.valueOf(val1).equals(String.valueOf(val2));
    	
    }

    /**
     * Unless allowAccountChange permits it, an update may not move a work order from one non-null
     * account to another non-null one (error 20005). Setting an account where none existed, or the
     * reverse, passes.
     */
    private void restrictAccountChange(APIRequest request, WorkOrder woOldBean, WorkOrder woNewBean) throws SDPAPIException, Exception {
    	
		MSPWorkOrder mspWoNewBean = (MSPWorkOrder) woNewBean;
		if(allowAccountChange(mspWoNewBean)){
			return;
		}
		
        MSPWorkOrder mspWoOldBean = (MSPWorkOrder) woOldBean;
		
		Long newAccountId = mspWoNewBean.getAccountID();
		Long oldAccountId = mspWoOldBean.getAccountID();
		logger.log(Level.FINE, "Changing account from {0} to {1}", new Object[]{newAccountId, oldAccountId});
		if(oldAccountId != null && newAccountId != null && !newAccountId.equals(oldAccountId)) {
			woAPIUtil.logWarningMessage(this, "Changing Account is restricted");
			throw new SDPAPIException("api.v3.validation.account.change.restricted",20005);
		}
		return;
    }

	/**
	 * A system user in the API, or a logged-in user with permission to view billing contracts,
	 * keeps the billing fields; for anyone else, these four keys are removed from the bean.
	 */
	public void removeBillingDetailsIfNotAllowed(WorkOrder woBean) throws Exception {
		logger.log(Level.FINE, "Inside removeBillingDetailsIfNotAllowed");
		if (HdServiceDeskUtil.getInstance().isSystemUserInAPI() || (ServiceDeskUtil.getInstance().getLoggedInUserCredentials() != null && MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract())) {
			return;
		}
		woBean.remove("accountcontract");
		woBean.remove("is_billable");
		woBean.remove("billing_status");
		woBean.remove("is_request_contract_applicable");
	}
	
	/**
	 * Returns false when the request carries no work-order transient object.
	 */
	public boolean isMSPRequesterFromMail(Long requester, APIRequest apiRequest) {
		WorkOrderTransientObject woTransObj = MSPWorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
		if(woTransObj != null){
			return isMSPRequesterFromMail(requester,woTransObj);
		}
		return false;
	}
	
	/**
	 * Any exception from the requester lookup is logged and treated as false, so this never
	 * throws.
	 */
	private boolean isMSPRequesterFromMail(Long requester, WorkOrderTransientObject woTransObj){
		try {
			return woTransObj.getIsFromMail() && MSPDeskUtil.getInstance().isMSPRequester(requester);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while trying to check for MSP Requester:",e);
			return false;
		}

	}
	
	/**
	 * An explicit change-account action is always allowed. Otherwise the operation comes from
	 * authInfo's original entity operation, so an update issued from an add flow counts as an add.
	 * For an add or a bulk operation, the change is allowed if requesters may cross accounts or if
	 * the requester's site belongs to the MSP organization.
	 */
	private boolean allowAccountChange(MSPWorkOrder woNewBean) throws Exception {

		if(woNewBean.isChangeAccountAction()){
			return true;
		}

		APIRequest apiRequest = APIContext.getAPIRequest();
		
		boolean isAddOperation = EntityOperation.ADD.equals(apiRequest.authInfo.originalEntityOperation);
		if(isAddOperation || apiRequest.isBulkOperation()){
			return MSPDeskUtil.getInstance().allowRequesterAcrossAccount() || isUserFromMSPAccount(woNewBean);
		}

		return false;
	}
	
	/**
	 * A requester with no site is never treated as an MSP-account user.
	 */
	private boolean isUserFromMSPAccount(MSPWorkOrder woNewBean) throws Exception {
		Long requesterId = woNewBean.getRequesterID();
        Long userSite = ServiceDeskUtil.getInstance().getUserSite(requesterId);
        return userSite != null && AccountUtil.getInstance().getMSPOrganization().equals(AccountUtil.getInstance().getAccountForSite(userSite));
	}
	
	/**
	 * Returns true when the requester-account check must run. The caller guarantees a non-null
	 * requesterId. On any operation other than ADD, oldBean is dereferenced, so it must be
	 * non-null.
	 */
	private boolean doRequesterAccountValidation(MSPWorkOrder newBean, MSPWorkOrder oldBean, EntityOperation operation, WorkOrderTransientObject woTransObj) throws Exception {

		Long requesterId = newBean.getRequesterID();

		// On add, the check is skipped when requesters may cross accounts or when a mail-created
		// request comes from an MSP requester.
		if(EntityOperation.ADD.equals(operation)) {
			if(MSPDeskUtil.getInstance().allowRequesterAcrossAccount() || isMSPRequesterFromMail(requesterId, woTransObj)){
				return false;
			}
		} else {

			boolean isRequesterNotChanged = requesterId.equals(oldBean.getRequesterID());

			// An unchanged technician or MSP requester is not rechecked when other fields of the
			// work order are updated.
			if(isRequesterNotChanged && (HdServiceDeskUtil.getInstance().isTechnicianCheck(requesterId) || MSPDeskUtil.getInstance().isMSPRequester(requesterId))) { //Requester-Account mismatch during overall update
				return false;
			}
			//Changing Account is allowed
			if(allowAccountChange(newBean)) {
				// With the account change allowed, the check is skipped in two cases: an explicit
				// change-account action where requesters may cross accounts and the requester is
				// unchanged, or a bulk operation on an MSP requester.
				if(newBean.isChangeAccountAction()) {
					if(MSPDeskUtil.getInstance().allowRequesterAcrossAccount() && isRequesterNotChanged ) {
						return false;
					}
				} else if(APIContext.getAPIRequest().isBulkOperation() && MSPDeskUtil.getInstance().isMSPRequester(requesterId)) {
					return false;
				}
			} else {
				//Account change not allowed and requester unchanged: skip the validation
				if(isRequesterNotChanged) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * A name is resolved to an account only when no account ID was given; a name that matches no
	 * account leaves the bean unchanged.
	 */
	private void setAccountIDBasedOnName(EntityBeanObject newBean) throws Exception {
		String accountName = (String) getSectionValue(newBean,"account","name");
		if ((accountName != null) && (getReferEntityID(newBean,"account") == null)) {
			Long accountId = AccountUtil.getInstance().getMSPAccountId(accountName);
			if (accountId != null) {
				setReferEntityID(newBean,"account","account",accountId);
			}
		}
		//infer account id from site only if account is not given directly and site is given
		Long siteId = (Long) getReferEntityID(newBean,"site");

		// The account is taken from the site when no account is set, or when the caller sent a
		// site but no account, so the site overrides an earlier name lookup. For example, site 3
		// alone sets the account to site 3's account, even if that is null.
		if (siteId != null && ((getReferEntityID(newBean,"account") == null) || (newBean.isUserGivenField("site") && !newBean.isUserGivenField("account")))) {
			Long siteAccount = AccountUtil.getInstance().getAccountForSite(siteId);
			setReferEntityID(newBean,"account","account",siteAccount);
			APIRequest apiRequest = APIContext.getAPIRequest();
			Object requestAccountReason_obj = apiRequest.getTransientValue("MSP_REQUEST_ACCOUNT_REASON");
			// For mail-created requests, SITEBASED is recorded as the reason unless a non-empty
			// reason is already stored in the transient value.
			if(((MSPWorkOrder) newBean).getEmailTO() != null && (requestAccountReason_obj == null || ((JSONObject) requestAccountReason_obj).isEmpty())) {
				JSONObject accountReason = new JSONObject();
				accountReason.put("request_account_reason","SITEBASED"); //ticket creation via mail
				apiRequest.setTransientValue("MSP_REQUEST_ACCOUNT_REASON",accountReason);
			}
		}
	}
	
	/**
	 * The site name is looked up within the account when one is known; otherwise it is resolved
	 * through the allowed values of the request entity's site field. A name that resolves to
	 * nothing leaves the site unset.
	 */
	protected void setSiteIDBasedOnName(EntityBeanObject newBean) throws Exception {
		String siteName = (String) getSectionValue(newBean,"site","name");
		if ((siteName != null) && (getReferEntityID(newBean,"site") == null)) {
			Long siteId = null;
			Long accountId = getReferEntityID(newBean,"account");
			if (accountId != null) {
				siteId = AccountUtil.getInstance().getSiteId(accountId,siteName);
			} else {
				Entity entity = Entity.getByName("request");
				Map<String, Field> entityFieldMap = EntityFields.getFieldMap(entity);
				siteId = APIFrameworkUtil.checkAllowedValueAndGetId(entity, entityFieldMap.get("site"),newBean.getId(),newBean.getJSONObject("site"),null);
				
			}
			if (siteId != null) {
				setReferEntityID(newBean,"site","site",siteId);
			}
		}
	}

	/**
	 * A department and an account are added only when the requester is given by name: the site's
	 * unassigned department and a bean carrying the account ID. The same JSON object is changed
	 * and returned.
	 */
	protected JSONObject updatePropsForNewUserFromRequest(EntityBeanObject newBean,JSONObject requesterJSON) throws Exception {

			// setting only when requester name is given
			if (requesterJSON.has("name")) {
				Long siteID = (Long) getReferEntityID(newBean, "site");
				Long accountID = (Long) getReferEntityID(newBean, "account");

				if (siteID != null) {
					Long deptID = MSPWorkOrderUtil.getInstance().getUnassignedDepartmentForSite(siteID);
					requesterJSON.put("department", EntityBeanUtil.getTempObject("department", deptID));
				}

				if (accountID != null) {
					EntityBeanObject accountObj = Entity.getByName("account").getNewBeanObject();
					accountObj.setId(accountID);
					requesterJSON.put("account", accountObj);
				}

			}
			return requesterJSON;
	}

	/**
	 * Delegates to MSPAPIUtil so that subclasses can change how reference IDs and section values
	 * are read and written.
	 */
	protected Long getReferEntityID(EntityBeanObject bean, String attributeName) {
		return MSPAPIUtil.getReferEntityID(bean, attributeName);
	}

	protected void setReferEntityID(EntityBeanObject bean, String attributeName, String entity, Long id) {
		MSPAPIUtil.setReferEntityID(bean, attributeName, entity, id);
	}

	protected Object getSectionValue(EntityBeanObject bean, String sectionName, String attrName) {
		return MSPAPIUtil.getSectionValue(bean, sectionName, attrName);
	}

    /**
     * The null checks run before name resolution, so a nulled reference is rejected before
     * anything is looked up from names.
     */
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
    	restrictSettingSiteIDorAccountIDToNull(newBean);
        preFillAccountAndSiteIDsBasedOnNames(newBean);
    }

	/**
	 * A user-given account or site whose value is absent, JSON null or not an object throws 4001
	 * for that field; fields the caller did not send are not checked.
	 */
	protected void restrictSettingSiteIDorAccountIDToNull(EntityBeanObject newBean) throws Exception {
		if(newBean.isUserGivenField("account")) {
			JSONObject accountJSON = newBean.optJSONObject("account");
			if(accountJSON == null || JSONObject.NULL.equals(accountJSON)) {
				logger.log(Level.SEVERE, "Setting Account to null is restricted in entity {0}", newBean.getEntityOrRelationName());
				throw new SDPAPIException("Setting Account to null is restricted", 4001, "account");
			}
		}
		if(newBean.isUserGivenField("site")) {
			JSONObject siteJSON = newBean.optJSONObject("site");
			if(siteJSON == null || JSONObject.NULL.equals(siteJSON)) {
				logger.log(Level.SEVERE, "Setting Site to null is restricted in entity {0}", newBean.getEntityOrRelationName());
				throw new SDPAPIException("Setting Site to null is restricted", 4001, "site");
			}
		}
	}
	
    /**
     * The account is resolved first because looking up the site by name uses the account ID.
     */
    public void preFillAccountAndSiteIDsBasedOnNames(EntityBeanObject newBean) throws Exception {
    	setAccountIDBasedOnName(newBean);
		setSiteIDBasedOnName(newBean);
    }
    
    

	/**
	 * The account comes from the bean, or from the site's account when the bean has none. It is
	 * written onto a clone of the requester JSON, so requesterJSON itself is not changed.
	 * requesterJSON must be an EntityBeanObject for the cast to succeed.
	 */
	@Override
	protected Long fetchUserIdFromAllowedValues(APIRequest apiRequest, EntityBeanObject newBean, JSONObject requesterJSON) throws Exception {
		
		Long userId = null;
	    Long accountID = (Long) getReferEntityID(newBean, "account");
	    if(accountID == null) {
	    	Long siteID = (Long) getReferEntityID(newBean, "site");
	    	if(siteID != null) {
	    		accountID = AccountUtil.getInstance().getAccountForSite(siteID);
	    	}
	    }
	    
	    try {
		    JSONObject accJson = null;
		    if(accountID != null){
		    	accJson = new JSONObject();
		    	accJson.put("id",accountID);
		    }
		    
		    EntityBeanObject clonedJson = (EntityBeanObject) ((EntityBeanObject) requesterJSON).clone();
		    clonedJson.put("account",accJson);
		    
			userId = super.fetchUserIdFromAllowedValues(apiRequest, newBean, clonedJson);
			
	    } catch(Exception e) {
	        throw e;
	    }

		return userId;
	}
}
