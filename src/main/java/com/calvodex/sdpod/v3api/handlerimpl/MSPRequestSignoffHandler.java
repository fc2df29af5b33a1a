/*
 * Handles request sign-offs with the default entity handling, except that history propagation to
 * the parent is limited to add operations. For an add, it asks the parent entity's handler to
 * record a history entry under this entity's name joined to the operation. Sign-off attachments
 * are always authorized for non-login access.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPRequestSignoffHandler extends DefaultEntityHandler {
	
	private static Logger logger = Logger.getLogger(MSPRequestSignoffHandler.class.getName());
	
	public MSPRequestSignoffHandler(Entity entity) {
		super(entity);
	}

	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		// Matching is case-insensitive, so "ADD" also propagates; every other operation records
		// nothing on the parent and does not reach the base implementation.
		if(operation.equalsIgnoreCase("add")) {
			// The parent's handler is cast to DefaultEntityHandler, so a parent with any other
			// handler type throws a ClassCastException here.
			APIHandler handler = info.getParentEntity().getHandlerInstance();
			((DefaultEntityHandler)handler).addHistoryForChildOperation(info.getParentId(), entity, entity.getName()+"_"+operation, desc, partialObj, childDO, entityIDMap);
		}
	}

	/**
	 * Returns true for every input without inspecting the parent info, bean or request.
	 */
	public boolean isAuthorizedForNonLoginAttachment(AuthInfo parentInfo, EntityBeanObject parentBean, APIRequest apiRequest) {
		return true;
	}
}
