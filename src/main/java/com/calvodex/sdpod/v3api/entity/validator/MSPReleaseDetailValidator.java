/*
 * Adds account checks to release validation. validateAndPreProcess resolves the account ID and
 * checks the site against it before the base preprocessing. validate then reads the account from
 * the bean and checks the template, category, assets and configuration items against it. On add
 * every check runs; on update only fields present in the diff are checked. The
 * release_to_release_role entity bypasses all of these and gets only the base validation.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.MSPCommonTemplateUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpapi.v3.util.MSPProjectAndChangeAPIValidationUtil;

import java.util.Map;
import java.util.logging.Logger;

public class MSPReleaseDetailValidator extends ReleaseDetailValidator {
	
	Logger logger = Logger.getLogger(MSPReleaseDetailValidator.class.getName());
	private static MSPProjectAndChangeAPIValidationUtil mspProjChgValidUtil = MSPProjectAndChangeAPIValidationUtil.getInstance();
	
	public MSPReleaseDetailValidator(Entity entity) throws Exception {
		super(entity);
	}
	
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		if(apiRequest.entity.getName().equals("release_to_release_role")) return super.validate(diff, currentBean, apiRequest);
		
		boolean isUpdateCall = apiRequest.operation.equals(EntityOperation.UPDATE);
		// The account is read directly from the bean, so it must already be present when validate
		// runs.
		Long accountID = currentBean.getEntityBeanObject("account").getId();

		if(!isUpdateCall || diff.containsKey("template")) {
			MSPCommonTemplateUtil.getInstance("release_template").validateAccountAndTemplate(accountID, currentBean.getEntityBeanObject("template"), entity);
		}

		// The template is checked before the base validation, and the remaining account checks run
		// only after it passes. A false from the base returns at once, without them.
		if(!super.validate(diff, currentBean, apiRequest)) return false;
		
		if(!isUpdateCall || diff.containsKey("category")) {
			mspProjChgValidUtil.validateCategoryAndAccount(currentBean.getEntityBeanObject("category"), accountID);
		}
		
		if(!isUpdateCall || diff.containsKey("assets")) {
			mspProjChgValidUtil.validateAssetsVsAccount(currentBean.optJSONArray("assets"), accountID);
		}
		
		if(!isUpdateCall || diff.containsKey("configuration_items")) {
			mspProjChgValidUtil.validateCIsVsAccount(currentBean.optJSONArray("configuration_items"), accountID);
		}
		
		return true;
	}
	
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		boolean isUpdateCall = apiRequest.operation.equals(EntityOperation.UPDATE);
		Long accountID = mspProjChgValidUtil.validateAndGetEntityAccountID(3, oldBean, newBean, isUpdateCall);
		// The site is checked on both add and update; unlike the project validator, no default
		// site is set here.
		mspProjChgValidUtil.validateAccountAndSite(newBean, accountID, isUpdateCall);		
		
		super.validateAndPreProcess(oldBean, newBean);
	}

}
