/*
 * Validates an account-scoped project add or update before the base project validation runs. It
 * resolves the account ID from the old and new beans and stores it for the current thread. It then
 * checks the template, site, requester, department and owner against that account. A requester or
 * department given by name is resolved to an ID, and that ID is written back into the bean. The
 * account field is removed from the bean just before the superclass runs, so the superclass runs
 * last and sees no account key.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;
import com.calvodex.servicedesk.project_template.util.MSPProjectTemplateUtil;
import com.calvodex.servicedesk.sdpapi.v3.util.MSPProjectAndChangeAPIValidationUtil;

import org.json.JSONObject;

public class MSPProjectValidator extends ProjectValidator{
	
	public static final String EMAIL_ID = "email_id";

	private static MSPProjectAndChangeAPIValidationUtil mspProjChgValidUtil = MSPProjectAndChangeAPIValidationUtil.getInstance();
	
	public MSPProjectValidator(Entity entity) {
		super(entity);
	}
	
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// Any operation other than UPDATE is treated as an add by the skip rule and by the
		// default-site rule below.
		boolean isUpdateCall = APIContext.getAPIRequest().operation.equals(EntityOperation.UPDATE);
		
		boolean isAccountNotGivenOrNull = mspProjChgValidUtil.isValueNotUserGivenOrNull("account", newBean);
		// Account and site validation is skipped when no account is given in an add call.
		boolean isAccountNotUserGivenInAdd = !isUpdateCall && isAccountNotGivenOrNull;
		
		boolean isSiteNotUserGivenOrNull = mspProjChgValidUtil.isValueNotUserGivenOrNull("site", newBean);
		
		// The account is set for the thread right after it is resolved, before any of the account
		// checks below run.
		Long accountID = mspProjChgValidUtil.validateAndGetEntityAccountID(2, oldBean, newBean, isUpdateCall);
		AccountUtil.getInstance().setThreadLocalAccount(accountID);
		
		MSPProjectTemplateUtil.getInstance().validateAccountAndTemplate(accountID, newBean.getEntityBeanObject("template"), entity);
		if(!isAccountNotUserGivenInAdd) validateProjectAccountAndSite(accountID, newBean, isUpdateCall);
		
		boolean isAccountAndSiteNotGivenInAdd = isAccountNotUserGivenInAdd && isSiteNotUserGivenOrNull;
		boolean skipDeptValidation = false, skipRequesterValidation = false;
		// When an add gives neither account nor site, only one of requester or department is
		// checked: with no department, the requester check is skipped; with a department, the
		// department check is skipped. In every other case both checks run.
		if(isAccountAndSiteNotGivenInAdd) {
			boolean isDeptNotUserGivenOrNull = mspProjChgValidUtil.isValueNotUserGivenOrNull("department", newBean);
			if(isDeptNotUserGivenOrNull) {
				skipRequesterValidation = true;
			} else {
				skipDeptValidation = true;
			}
		}
		if(!skipRequesterValidation) validateAccountAndRequester(accountID, newBean);
		if(!skipDeptValidation) validateAccountAndDepartment(accountID, newBean);
		
		mspProjChgValidUtil.validateAccountAndUser(accountID, newBean.getEntityBeanObject("owner"), "owner", entity, false, true);
		
		// Removed only after every account check has read the bean.
		removeAccountFromBean(newBean);
		
		super.validateAndPreProcess(oldBean, newBean);
	}

	/**
	 * A given site is checked against the account on both add and update. With no site, an add
	 * gets the account's default site, and an update leaves the site unchanged.
	 */
	protected void validateProjectAccountAndSite(Long accountID, EntityBeanObject newBean, boolean isUpdateCall) throws Exception {
		if(newBean.opt("site") != null) {
			mspProjChgValidUtil.validateAccountAndSite(newBean, accountID, isUpdateCall);
		} else if(!isUpdateCall) {
			mspProjChgValidUtil.setDefaultSiteForEntity(newBean, accountID);
		}
	}

	/**
	 * Accepts the requester as an id, or as a name and/or email_id resolved within the account,
	 * with the resolved id written back into the requester object. An absent or JSON-null
	 * requester passes with no checks. An object with none of these keys, or one that doesn't
	 * resolve, leaves the id null and fails with 4001.
	 */
	protected void validateAccountAndRequester(Long accountID, EntityBeanObject newBean) throws Exception {
		Long requesterID = null;
		JSONObject requesterJSON = newBean.optJSONObject("requester");
		if(requesterJSON != null && !JSONObject.NULL.equals(requesterJSON)) {
			if(requesterJSON.has("id")) {
				requesterID = requesterJSON.getLong("id");
			} else if(requesterJSON.has("name") || requesterJSON.has(EMAIL_ID)) {
				String requesterName = requesterJSON.has("name") ? requesterJSON.optString("name") : null;
				String requesterMail = requesterJSON.has(EMAIL_ID) ? requesterJSON.optString(EMAIL_ID) : null;
				requesterID = MSPDeskUtil.getInstance().getUserIdForUserNameSite(null, requesterName, null, accountID, requesterMail);
				requesterJSON.put("id", requesterID);
				newBean.put("requester", requesterJSON);
			}
			
			if(requesterID == null) {
				throw new SDPAPIException("common.calendar.invalidinputvalue",
						4001, "requester");
			}
			
			if(!MSPProjectUtil.getInstance().validateRequesterAndAccount(requesterID, accountID)) {
				throw new SDPAPIException("sdp.api.v3.validation.requester.account.invalid",
						4001, "requester");					
			}		
		}
	}

	/**
	 * An id is checked against the account, and a name is looked up within the account, with its
	 * id written back. A department object with neither key, or a name that finds nothing, fails
	 * with 4001. An absent or JSON-null department passes.
	 */
	protected void validateAccountAndDepartment(Long accountID, EntityBeanObject newBean) throws Exception {
		JSONObject departmentJSON = newBean.optJSONObject("department");
		if(departmentJSON != null && !JSONObject.NULL.equals(departmentJSON)) {
			Long departmentID = null;
			if(departmentJSON.has("id")) {
				departmentID = departmentJSON.getLong("id");
				if(!MSPProjectUtil.getInstance().validateAccountAndDepartment(departmentID, accountID)) {
					throw new SDPAPIException("sdp.api.v3.validation.account.department.invalid",
							4001, "department");		
				}
			} else if(departmentJSON.has("name")) {
				departmentID = MSPProjectUtil.getInstance().getDeptIDWithAccountIDandDeptName(accountID, departmentJSON.getString("name"));
				departmentJSON.put("id", departmentID);
				newBean.put("department", departmentJSON);
			}
			
			if(departmentID == null) {
				throw new SDPAPIException("sdp.api.v3.validation.account.department.invalid",
						4001, "department");
			}	
		}
	}

	protected void removeAccountFromBean(EntityBeanObject newBean) throws Exception {
		newBean.remove("account");
	}
}
