// Stand-in for the service-desk platform's in-process V3 API caller: hands a call made from code to the V3 API stand-in (APIExecutor) as the path and input_data of /api/v3.
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.APIExecutor;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class V3APICaller {

	/**
	 * Runs the call through the V3 API stand-in and returns it with its answer (er, result). The path is the
	 * given one when it leads to the entity, else it is made from the parents (navigation info), the
	 * entity's path, the id and the named operation. An add or update gets the fields under the entity's
	 * name ({"account": {...}}), a bulk add under its plural name.
	 */
	static APIRequest run(APIRequest request, Object inputData, Long[] entityIds) throws Exception {
		Entity entity = request.entity;
		request.reqPath = pathOf(entity, request.entityId, request.navigationInfo, request.reqPath, request.convenienceOperationName);
		JSONObject input = null;
		if (inputData instanceof JSONArray) {
			input = new JSONObject().put(entity.getPluralName(), inputData);
		} else if (inputData instanceof JSONObject) {
			input = (JSONObject) inputData;
			boolean wrapped = input.opt(entity.getName()) instanceof JSONObject || input.has("list_info");
			if (!wrapped && request.convenienceOperationName == null) {
				input = new JSONObject().put(entity.getName(), input);
			}
		}
		Map<String, String[]> params = null;
		if (entityIds != null) {
			StringBuilder ids = new StringBuilder();
			for (Long id : entityIds) {
				ids.append(ids.length() == 0 ? "" : ",").append(id);
			}
			params = new HashMap<String, String[]>();
			params.put("ids", new String[]{ids.toString()});
		}
		return APIExecutor.execute(request, input, params);
	}

	private static String pathOf(Entity entity, Long entityId, NavigationInfo navigationInfo, String reqPath, String convenienceOperation) {
		StringBuilder path = new StringBuilder();
		Long pathId = null;
		String pathOperation = null;
		if (reqPath != null && reqPath.trim().length() > 0) {
			EntityLocator.URIParseResult parsed = EntityLocator.getURIParseResult(reqPath.trim());
			if (parsed.entity == entity) {
				path.append(reqPath.trim().replaceAll("/+$", ""));
				pathId = parsed.entityId;
				pathOperation = parsed.convenienceOperationName;
			}
		}
		if (path.length() == 0) {
			List<Long> parentIds = new ArrayList<Long>();
			for (NavigationInfo nav = navigationInfo; nav != null; nav = nav.getGrandParentInfo()) {
				parentIds.add(0, nav.getParentId());
			}
			String[] segments = entity.getPath().split("/");
			int firstParent = segments.length - 1 - parentIds.size();
			for (int i = 0; i < segments.length; i++) {
				path.append("/").append(segments[i]);
				int parent = i - firstParent;
				if (i < segments.length - 1 && parent >= 0 && parent < parentIds.size()) {
					path.append("/").append(parentIds.get(parent));
				}
			}
		}
		if (entityId != null && pathId == null && pathOperation == null) {
			path.append("/").append(entityId);
		}
		if (convenienceOperation != null && pathOperation == null) {
			path.append("/").append(convenienceOperation);
		}
		return path.toString();
	}
}
