/*
 * Adds account handling for tasks in the multi-account desk. preProcess clears the account of
 * general tasks when it is sent as null, and copies the parent record's account onto other tasks
 * when no diff is passed. It then checks that the chosen owner is not restricted for that account
 * before handing over to the parent. validate additionally requires an account on general tasks
 * when the account-mandatory setting is on.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;
import com.calvodex.servicedesk.project.util.MileStoneUtil;

import java.util.Map;

import org.json.JSONObject;

public class MSPTaskValidator extends TaskValidator {

	public static final String ASSOCIATED_ENTITY = "associated_entity";
	public static final String MARKED_OWNER = "marked_owner";
	public static final String OWNER = "owner";
	public static final String GENERAL = "general";

	public MSPTaskValidator(Entity entity) {
		super(entity);
	}

	/**
	 * Runs the MSP account steps first and the parent's preprocessing last, so the parent sees the
	 * adjusted account field.
	 */
	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {

		String associatedEntity = (String) currentBean.getString(ASSOCIATED_ENTITY);
		boolean isGeneralTask = associatedEntity.equals(GENERAL);
		boolean isAccountUserGiven = currentBean.isUserGivenField("account");
		JSONObject accountJSON = currentBean.optJSONObject("account");
		boolean isAccountNull = (accountJSON == null);

		Long accountID = (!isAccountNull) ? accountJSON.getLong("id") : null;

		// A general task whose account was explicitly sent as null loses its account. When the
		// diff shows an account change, the stored TaskAccountMapping rows for the task id are
		// deleted inside the request's transaction.
		if (isGeneralTask && isAccountUserGiven && isAccountNull) {
			if (diff != null && diff.containsKey("account")) {
				APIRequest apiRequest = APIContext.getAPIRequest();
				apiRequest.beginTxn();
				apiRequest.beginNewTxn = false;
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("TaskAccountMapping", "TASKID"), currentBean.getLong("id"), 0));
			}
			removeAccountFromBean(currentBean);
		} else if (diff == null && !isGeneralTask && !Entity.getByName(associatedEntity).isDynamicEntity()) {
			Long entityID = currentBean.getJSONObject(associatedEntity).getLong("id");
			Long entityAccountID = null;
			if (associatedEntity.equals("request")) {
				entityAccountID = MSPDeskUtil.getInstance().getWOAccountId(entityID);
			} else if (associatedEntity.equals("project")) {
				entityAccountID = (Long) MSPProjectUtil.getInstance().getProjectAccountDMap(new Long[] { entityID }).get(entityID);
			} else if (associatedEntity.equals("milestone")) {
				// Milestones have no account lookup of their own here, so their parent project's
				// account is used.
				Long parentProjectID = MileStoneUtil.getInstance().getParentProjectID(entityID);
				entityAccountID = (Long) MSPProjectUtil.getInstance().getProjectAccountDMap(new Long[] { parentProjectID }).get(parentProjectID);
			} else {
				entityAccountID = MSPDeskUtil.getInstance().getEntityAccountID(associatedEntity, entityID);
			}
			if (entityAccountID != null) {
				currentBean.put("account", EntityBeanUtil.getTempObject("account", entityAccountID));
			}
		}

		// accountID was read before any change above, so this check only uses an account present
		// in the incoming bean, and only when one of the account or owner fields was user-given.
		if (ServiceDeskUtil.isMSPLicense() && isGeneralTask && accountID != null) {
			boolean isMarkedOwnerUserGiven = currentBean.isUserGivenField(MARKED_OWNER);
			boolean isOwnerUserGiven = currentBean.isUserGivenField(OWNER);
			if (isAccountUserGiven || isMarkedOwnerUserGiven || isOwnerUserGiven) {
				Long ownerID = null;
				String ownerValidationField = null;
				JSONObject ownerJSON = currentBean.optJSONObject(OWNER);
				// owner takes precedence over marked_owner; the field actually checked is named in
				// the error.
				if (ownerJSON != null) {
					ownerID = ownerJSON.getLong("id");
					ownerValidationField = OWNER;
				} else {
					ownerJSON = currentBean.optJSONObject(MARKED_OWNER);
					if (ownerJSON != null) {
						ownerID = ownerJSON.getLong("id");
						ownerValidationField = MARKED_OWNER;
					}
				}
				if (ownerID != null && AccountUtil.getInstance().isTechRestrictedForAccount(accountID, ownerID)) {
					throw new SDPAPIException("sdp.api.v3.validation.technician.account.invalid", 4001, ownerValidationField);
				}
			}
		}
		super.preProcess(diff, currentBean);
	}

	/**
	 * Protected so that subclasses can change how the account is cleared.
	 */
	protected void removeAccountFromBean(EntityBeanObject newBean) throws Exception {
		newBean.remove("account");
	}

	/**
	 * When the setting makes accounts mandatory for general tasks, a null account fails on ADD,
	 * and on UPDATE only if the account is in the diff.
	 */
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		if (!super.validate(diff, currentBean, apiRequest)) {
			return false;
		}
		if (GENERAL.equals(currentBean.getString(ASSOCIATED_ENTITY)) && MSPDeskUtil.getInstance().getGeneralTaskAccountMandatory()) {
	    	EntityOperation oper = apiRequest.operation;
	    	if ((oper.equals(EntityOperation.ADD) || (oper.equals(EntityOperation.UPDATE) && diff.containsKey("account"))) && currentBean.isNull("account")) {
	    		throw new SDPAPIException(4012, "account");
	    	}
		}
		return true;
	}
}
