// Stand-in for the service-desk platform's v3 SDPAPIUtil: in-process calls of the V3 API (add, update, get, list, delete, bulk and named operations) run through the V3 API stand-in.
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIUtil {

	/** One call of the V3 API, as the framework would get it from /api/v3. */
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
		request.userId = userId;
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
		return V3APICaller.run(request, inputData, entityIds);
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
