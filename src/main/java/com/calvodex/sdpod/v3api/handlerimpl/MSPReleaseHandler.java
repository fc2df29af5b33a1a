/*
 * Narrows the sites offered for a release to the accounts mapped to the release template named in
 * the request input, and withholds history diff values when the billing-field permission check
 * fails. Both methods run the base release handler first and then adjust or discard its result.
 * The site filter depends only on the "template" object in the input JSON and on the
 * template-to-account mapping held by the "release_template" template util.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.mspdesk.util.MSPCommonTemplateUtil;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPReleaseHandler extends ReleaseHandler {	
	Logger logger = Logger.getLogger(MSPReleaseHandler.class.getName());
	
	public MSPReleaseHandler(Entity entity) throws Exception {
		super(entity);
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, 
			Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		Criteria returnCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
		// Only the "site" referring field gets extra filtering; any other field returns the base
		// criteria unchanged.
		if("site".equals(referringField.getName())) {
			JSONObject inputJSON = apiRequest.inputData.getInputJSON();
			// Without input JSON or a "template" object, the base criteria pass through as they
			// are.
			if(inputJSON != null) {
				JSONObject filterTemplateJSON = inputJSON.optJSONObject("template");
				if(filterTemplateJSON != null) {
					Field siteAccountField = EntityFields.getFieldByName(Entity.getByName("site"), "account");
					// getLong throws a JSONException when the template object has no numeric "id".
					List<Long> templateAccounts = MSPCommonTemplateUtil.getInstance("release_template").getAccountsForTemplate(filterTemplateJSON.getLong("id"));
					// An empty account list adds no restriction, so every site the base criteria
					// allow stays selectable. With accounts [3, 7], a criterion on the site's
					// account field using those two ids is merged into the base criteria.
					if(templateAccounts.size() > 0) {
						// restrict sites to the accounts mapped to the chosen template
						returnCrit = APIFrameworkUtil.mergeCriteria(returnCrit, getCriteriaForField(siteAccountField, templateAccounts.toArray(), 8));	
					}
				}
			}
			// Logged whenever the field is "site", even when no template restriction was added.
			logger.log(Level.FINE, "Change Site Criteria : {0}", returnCrit);
		}
		return returnCrit; 
	}
	
	@Override
	protected Object transformHistoryDiffRow(Row rowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception{
		Object transformedObj = super.transformHistoryDiffRow(rowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
		// The base transform always runs first; its result is replaced by null when the permission
		// check for this operation and field fails.
		if(! MSPWorklogUtil.getInstance().hasBillingFieldsPermissionForHistoryView(operationName, fieldOrColumnName)) {
			return null;
		}
		return transformedObj; 
	}		
}
