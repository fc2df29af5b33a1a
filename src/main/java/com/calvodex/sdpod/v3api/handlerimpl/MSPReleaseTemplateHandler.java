/*
 * Adds template-account handling to the release template handler through one shared
 * "release_template" template util. On add, the data object built by the base class is handed to
 * the util, and on edit the util runs after the base update. Listing stores the list info's
 * account in a thread local before merging scope criteria, and authorization needs both the util's
 * template check and the base check.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.MSPCommonTemplateUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

public class MSPReleaseTemplateHandler extends ReleaseTemplateHandler {	
	
	/**
	 * Static, so every instance shares this util, which is created once when the class loads.
	 */
	private static MSPCommonTemplateUtil mspCommonTemplateUtil = MSPCommonTemplateUtil.getInstance("release_template");
	
	public MSPReleaseTemplateHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		// The base class builds the data object first; whatever the util returns becomes the
		// result.
		return mspCommonTemplateUtil.handleTempAccMappingInAddOrEdit(apiRequest, super.convertToDO(apiRequest));
	}
	
	@Override
	public void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);	
		// Runs after the base update so the account mapping is applied to the already edited
		// object.
		mspCommonTemplateUtil.handleTempAccMappingInAddOrEdit(apiRequest, dobj);
	}
	
	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		// Sets the account before the base criteria are built and merged, so it must stay ahead of
		// the next line.
		mspCommonTemplateUtil.setListInfoAccountInThreadLocal(input);
		return mspCommonTemplateUtil.mergeTemplateScopeCriteria(super.getSearchCriteria(input, sq));
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception{
		// The && short-circuits, so the base authorization is not consulted when the template
		// check fails.
		return mspCommonTemplateUtil.isAuthorizedForTemplate(info, eob, apiRequest) && super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
}
