/*
 * Adjusts general task handling for MSP. The account field's mandatory flag in the metadata
 * follows the configured MSP setting, and owner lookups get an extra user-status criterion for
 * users who hold the ModifyUnapprovedRequester role.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class MSPGeneralTaskHandler extends GeneralTaskHandler {

	public MSPGeneralTaskHandler(Entity entity) {
		super(entity);
	}
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
		// The casts require "fields" and its "account" entry to exist as JSON objects; org.json's
		// get throws if a key is missing.
		JSONObject fields = (JSONObject)metaInfo.get("fields");
		JSONObject account = (JSONObject)fields.get("account");
		// The flag is written into the same metadata object returned by the superclass.
		account.put("mandatory",MSPDeskUtil.getInstance().getGeneralTaskAccountMandatory());
		return metaInfo;
	}
	
	 protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
	        Criteria returnCrit = super.modifyCriteriaForReferEntityAllowedValues( baseCrit,referEnt, id,referringField, referEntData, currentValueInDB, joins,apiRequest);
	        // All three conditions must hold: owner field, the role, and a GET request. Any other
	        // lookup keeps the inherited criteria.
	        if (("owner").equals(referringField.getName()) && ((ServiceDeskUtil.getInstance()).isUserContainsRole("ModifyUnapprovedRequester")) && apiRequest.operation.equals(EntityOperation.GET)) {
	            returnCrit = APIFrameworkUtil.mergeCriteria(returnCrit, new Criteria(Column.getColumn("SDUser", "STATUS"), "UNAPPROVED", 1));
	        } 
	        return returnCrit;
	    }
}
