/*
 * Removes solution_count from topic JSON after the base transformation, except when the current
 * request is a DELETE performed as the move_to_trash convenience operation.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;
import java.util.logging.Logger;

public class MSPTopicTransformer extends EntityTransformer {
	private static Logger logger = Logger.getLogger(MSPTopicTransformer.class.getName());
	public MSPTopicTransformer(Entity entity) {
		super(entity);
	}
	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		APIRequest apiRequest = APIContext.getAPIRequest();
		// The current request is dereferenced directly, so this transform expects an API request
		// context; e.g. a plain GET of a topic loses solution_count.
		if(apiRequest.operation != EntityOperation.DELETE || !"move_to_trash".equals(apiRequest.convenienceOperationName)) {
			entityJson.remove("solution_count");//No I18N
		}
	}
}
