// Stand-in for the service-desk platform's v3 SDPAPIUtil: in-process calls of the V3 API (add, update, get, list, delete, bulk and named operations), handed to the V3 API stand-in (APIExecutor) as the path and input_data of /api/v3.
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIExecutor;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIUtil {

	/** One call of the V3 API, as the framework would get it from /api/v3; made for the signed-in user when no user is given. */
	private static APIRequest call(String entityName, Long entityId, Long[] entityIds, EntityOperation operation, Object inputData,
			NavigationInfo navigationInfo, String reqPath, String convenienceOperation, Long userId, boolean isInternal,
			boolean skipAuthorization, Object transientValues) throws Exception {
		Entity entity = Entity.getByName(entityName);
		if (entity == null) {
			throw new SDPAPIException("No such entity: " + entityName, 4000);
		}
		APIRequest request = new APIRequest();
		request.entity = entity;
		request.entityId = entityId;
		request.operation = operation;
		request.convenienceOperationName = convenienceOperation;
		request.userId = userId != null ? userId : ServiceDeskUtil.getInstance().getUserId();
		request.navigationInfo = navigationInfo;
		request.reqPath = reqPath;
		request.isInternalReq = isInternal;
		request.requestPolicy.skipAuthorization = skipAuthorization;
		request.bulkOperation = entityIds != null || inputData instanceof JSONArray;
		if (transientValues instanceof Map) {
			for (Object key : ((Map) transientValues).keySet()) {
				request.setTransientValue(String.valueOf(key), ((Map) transientValues).get(key));
			}
		}
		return run(request, inputData, entityIds);
	}

	/**
	 * Runs the call through the V3 API stand-in and returns it with its answer (er, result). The path is the
	 * given one when it leads to the entity, else it is made from the parents (navigation info), the
	 * entity's path, the id and the named operation. An add or update gets the fields under the entity's
	 * name ({"account": {...}}), a bulk add under its plural name.
	 */
	private static APIRequest run(APIRequest request, Object inputData, Long[] entityIds) throws Exception {
		if (entityIds != null && entityIds.length == 0) {
			// A bulk call on no records does nothing and succeeds.
			request.er = new EntityOrRelationshipResponse(request.entity.getName());
			request.result = new APIResult(request.er);
			return request;
		}
		request.reqPath = pathOf(request.entity, request.entityId, request.navigationInfo, request.reqPath, request.convenienceOperationName);
		// Under its parents the path may lead to the parent's own kind of the entity (/requests/5/worklogs: request_worklog).
		Entity entity = EntityLocator.getURIParseResult(request.reqPath).entity;
		if (entity == null || !entity.getPluralName().equals(request.entity.getPluralName())) {
			entity = request.entity;
		}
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
			if (firstParent < 0) {
				// The entity's own path has no place for the parents given: the path runs under them, as a client
				// calls it (/requests/5/worklogs), so the executor finds the entity and its parents from it.
				for (NavigationInfo nav = navigationInfo; nav != null; nav = nav.getGrandParentInfo()) {
					path.insert(0, "/" + nav.getParentEntity().getPluralName() + "/" + nav.getParentId());
				}
				segments = new String[0];
				path.append("/").append(entity.getPluralName());
			}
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

	public static APIRequest invokeAddAPI(String entityName, String reqPath, JSONObject inputData, Long userId, boolean isInternal,
			boolean skipAuthorization, boolean validate, boolean fromClient, Object transientValues, boolean bulk, boolean newTxn) throws Exception {
		return call(entityName, null, null, EntityOperation.ADD, inputData, null, reqPath, null, userId, isInternal, skipAuthorization, transientValues);
	}

	public static APIRequest invokeBulkAddAPI(String entityName, String reqPath, JSONArray inputData, Long userId, Boolean isInternal,
			Boolean skipAuthorization, Boolean validate, Boolean fromClient, Object transientValues, Boolean bulk, boolean newTxn) throws Exception {
		return call(entityName, null, null, EntityOperation.ADD, inputData, null, reqPath, null, userId, Boolean.TRUE.equals(isInternal),
				Boolean.TRUE.equals(skipAuthorization), transientValues);
	}

	public static APIRequest invokeUpdateAPI(String entityName, Long entityId, String reqPath, JSONObject inputData, Long userId, boolean isInternal,
			boolean skipAuthorization, boolean validate, boolean fromClient, Object transientValues, boolean bulk, boolean newTxn) throws Exception {
		return call(entityName, entityId, null, EntityOperation.UPDATE, inputData, null, reqPath, null, userId, isInternal, skipAuthorization, transientValues);
	}

	public static APIRequest invokeGetAPI(String entityName, Long entityId, String reqPath, Long userId, boolean isInternal,
			boolean skipAuthorization, boolean fromClient, Object transientValues) throws Exception {
		return call(entityName, entityId, null, EntityOperation.GET, null, null, reqPath, null, userId, isInternal, skipAuthorization, transientValues);
	}

	public static APIRequest invokeDeleteAPI(String entityName, Long entityId, String reqPath, Long userId, boolean isInternal,
			boolean skipAuthorization, boolean fromClient, Object transientValues) throws Exception {
		return call(entityName, entityId, null, EntityOperation.DELETE, null, null, reqPath, null, userId, isInternal, skipAuthorization, transientValues);
	}

	public static APIRequest invokeBulkDelete(String entityName, Long[] entityIds, String reqPath, Long userId, boolean isInternal,
			boolean skipAuthorization, boolean fromClient, Object transientValues, boolean newTxn) throws Exception {
		return call(entityName, null, entityIds, EntityOperation.DELETE, null, null, reqPath, null, userId, isInternal, skipAuthorization, transientValues);
	}

	public static APIRequest invokeListAPICall(String entityName, JSONObject inputData, String reqPath, Long userId, boolean isInternal,
			boolean skipAuthorization) throws Exception {
		return call(entityName, null, null, EntityOperation.GET, listInput(inputData), null, reqPath, null, userId, isInternal, skipAuthorization, null);
	}

	public static APIRequest invokeListAPICall(String entityName, JSONObject inputData, NavigationInfo navigationInfo, String reqPath, Object params,
			Long userId, boolean isInternal, boolean skipAuthorization, Object fields, Object sortInfo, Object transientValues, boolean fromClient) throws Exception {
		return call(entityName, null, null, EntityOperation.GET, listInput(inputData), navigationInfo, reqPath, null, userId, isInternal, skipAuthorization, transientValues);
	}

	/** The input of a list call: {"list_info": {...}}; a bare list info is wrapped. */
	private static JSONObject listInput(JSONObject inputData) {
		JSONObject input = inputData == null ? new JSONObject() : inputData;
		if (!input.has("list_info")) {
			input = new JSONObject().put("list_info", input);
		}
		return input;
	}

	public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, JSONObject inputData, NavigationInfo navigationInfo,
			String convenienceOperation, String reqPath, boolean isInternal, boolean skipAuthorization, boolean fromClient, Long userId,
			boolean validate, Object transientValues, boolean newTxn) throws Exception {
		return call(entityName, entityId, null, operation, inputData, navigationInfo, reqPath, convenienceOperation, userId, isInternal, skipAuthorization, transientValues);
	}

	public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, JSONObject inputData, NavigationInfo navigationInfo,
			String convenienceOperation, boolean isInternal, Long userId, boolean skipAuthorization, Object transientValues) throws Exception {
		return call(entityName, entityId, null, operation, inputData, navigationInfo, null, convenienceOperation, userId, isInternal, skipAuthorization, transientValues);
	}

	public static APIRequest invokeConvenienceOperation(String entityName, Long[] entityIds, String reqPath, EntityOperation operation, JSONObject inputData,
			Long userId, boolean isInternal, boolean skipAuthorization, String convenienceOperation, Object transientValues, boolean fromClient,
			boolean validate, Object params, boolean newTxn) throws Exception {
		return call(entityName, null, entityIds, operation, inputData, null, reqPath, convenienceOperation, userId, isInternal, skipAuthorization, transientValues);
	}

	public static APIRequest invokeConvenienceOperation(String entityName, Long[] entityIds, String reqPath, EntityOperation operation, JSONObject inputData,
			Long userId, String convenienceOperation, Object transientValues, Boolean isInternal, Boolean skipAuthorization, Boolean fromClient,
			Boolean validate, Object params, Boolean newTxn) throws Exception {
		return call(entityName, null, entityIds, operation, inputData, null, reqPath, convenienceOperation, userId, Boolean.TRUE.equals(isInternal),
				Boolean.TRUE.equals(skipAuthorization), transientValues);
	}

	/** Whether the call went through: it has an answer and its final status is success. */
	public static boolean isAPICallSuccessfull(APIRequest request) {
		return request != null && request.er != null && request.er.getFinalStatus() == MessageType.SUCCESS;
	}

	/** The entity's record of that id, as the V3 API gets it (system call); null when there is none. */
	public static EntityBeanObject getEntityBeanObject(String entityName, Long entityId) throws Exception {
		APIRequest request = invokeGetAPI(entityName, entityId, null, null, true, true, false, null);
		if (!isAPICallSuccessfull(request)) {
			return null;
		}
		JSONObject result = request.er.getResultJSON(EntityOperation.GET);
		JSONObject data = result.optJSONObject(request.er.getName());
		return data == null ? null : EntityBeanObject.from(data);
	}

	/** The id, name and the other fields the V3 API answers for a record referred to. */
	public static JSONObject getRefEntityPartialData(Entity entity, Long entityId) throws Exception {
		return getEntityBeanObject(entity.getName(), entityId);
	}

	/** The message of the bundle under that key. */
	public static String getI18NString(String key) {
		return new SDResourceBundle().getString(key);
	}

	/** The parents in a V3 path, e.g. "/requests/5/worklogs" gives the request 5. */
	public static NavigationInfo getNavigationInfo(String url) {
		NavigationInfo parent = null;
		String[] parts = url == null ? new String[0] : url.replaceAll("^/+", "").split("/");
		for (int i = 0; i + 2 < parts.length; i += 2) {
			Entity parentEntity = Entity.getByPath(parts[i]);
			if (parentEntity == null) {
				break;
			}
			try {
				parent = new NavigationInfo(parentEntity, Long.valueOf(parts[i + 1]), parent);
			} catch (NumberFormatException e) {
				break;
			}
		}
		return parent;
	}

	/** What to authorise for a named operation of an entity. */
	public static AuthInfo getAuthInfoForCustomOperation(Entity entity, EntityOperation operation, NavigationInfo navigationInfo, String operationName, boolean isGetList) {
		AuthInfo authInfo = new AuthInfo(entity, operation);
		authInfo.operationName = operationName;
		authInfo.parentInfo = navigationInfo;
		authInfo.isGetList = isGetList;
		return authInfo;
	}
}
