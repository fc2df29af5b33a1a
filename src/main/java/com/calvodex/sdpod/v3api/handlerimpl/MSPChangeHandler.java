/*
 * Adds MSP rules to change handling. MSP requesters are flagged to skip an extra account check
 * during authorization. Site choices are limited to the accounts of the chosen change template.
 * History diff rows are dropped when the billing-fields permission check fails.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.mspdesk.util.MSPChangeTemplateUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPChangeHandler extends ChangeHandler{
	Logger logger = Logger.getLogger(MSPChangeHandler.class.getName());
	public MSPChangeHandler(Entity entity) throws Exception {
		super(entity);
	}

	/**
	 * The transient flag is set before delegating, so it is already on the request while the
	 * parent authorizes.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		if(MSPDeskUtil.getInstance().isMSPRequester(apiRequest.userId)) {
			//skip the additional account validation for MSP requesters
			apiRequest.setTransientValue("skipAccountValidationForRequester", true);
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		Criteria returnCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
		// For the site field with a template in the input, sites are limited through the site
		// entity's account field. The template must have an id, or getLong throws.
		if("site".equals(referringField.getName())) {
			JSONObject inputJSON = apiRequest.inputData.getInputJSON();
			if(inputJSON!=null) {
				JSONObject filterTemplateJSON = inputJSON.optJSONObject("template");
				if(filterTemplateJSON!=null) {
					Field siteAccountField = (EntityFields.getFieldByName(Entity.getByName("site"),"account"));
					List<Long> templateAccounts = MSPChangeTemplateUtil.getInstance().getAccountsForTemplate(filterTemplateJSON.getLong("id"));
					// When remove finds -1L, no filter is added. Otherwise the remaining ids, for
					// example [3, 7], become a criteria on the site's account.
					if(!templateAccounts.remove(-1L)) //check and remove ALL from the templateAccounts list
						returnCrit = APIFrameworkUtil.mergeCriteria(returnCrit, getCriteriaForField(siteAccountField, templateAccounts.toArray(), 8));
				}
			}
			logger.log(Level.FINE,"Change Site Criteria : {0}",returnCrit);
		}
		return returnCrit;
	}
	
	/**
	 * The parent transformation always runs first, but its result is replaced by null when the
	 * billing-fields permission check fails for this operation and field.
	 */
	@Override
	protected Object transformHistoryDiffRow(Row rowData, String operationName, String fieldOrColumnName, Object previousValue,  Object currentValue, boolean isEncrypted) throws Exception {
		Object transformedObj = super.transformHistoryDiffRow(rowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
		if(!MSPWorklogUtil.getInstance().hasBillingFieldsPermissionForHistoryView(operationName, fieldOrColumnName)) {
			return null;
		}
		return transformedObj;
	}
}
