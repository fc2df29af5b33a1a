/*
 * Limits when request user-defined fields may reference other entities. Listing referable entities
 * is allowed only for a GET reference preview with no field and no context, for the "resources"
 * context, for fields in the "resources" group, or when the feature flag is on; otherwise null is
 * returned. Adding a field that carries a reference entity is rejected unless the flag is on or
 * the field is in the resources group.
 */
package com.calvodex.servicedesk.additionalfields;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import org.json.JSONArray;

public class MSPRequestUDFAgent extends RequestUDFAgent {

	public MSPRequestUDFAgent(String category) {
		super(category);
	}

	@Override
	public JSONArray getEntitiesToRefer(EntityBeanObject fieldObject, String context) {
		// Referable entities only for reference previews, resource fields, or when the feature is enabled
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Because && binds tighter than ||, the GET check applies only to the preview case, so a
		// "resources" context passes for any operation.
		if ((EntityOperation.GET == apiRequest.operation &&
				("reference_entity_preview".equals(apiRequest.convenienceOperationName) && (fieldObject == null && context == null)) ||
				("resources".equals(context)))
				|| ((fieldObject != null && fieldObject.has("field_group") && "resources".equals(fieldObject.get("field_group"))))
				|| FeatureConfigurator.ENABLE_REQUEST_UDF_REFER_ENTITIES) {
			return super.getEntitiesToRefer(fieldObject, context);
		}
		return null;
	}

	@Override
	public void fieldsAuthorization(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		super.fieldsAuthorization(info, eob, apiRequest);
		if (EntityOperation.ADD == apiRequest.operation) {
			String fieldGroup = eob.optString("field_group");
			EntityBeanObject refEnt = (eob.isNull("reference_entity")) ? null : eob.getEntityBeanObject("reference_entity");
			// Checked only on ADD and after the parent's checks; the group match here ignores
			// case, and a failure throws API error 4001 naming "reference_entity".
			if (refEnt != null && !FeatureConfigurator.ENABLE_REQUEST_UDF_REFER_ENTITIES && !"resources".equalsIgnoreCase(fieldGroup)) {
				throw new SDPAPIException(4001, "reference_entity");
			}
		}
	}
}
