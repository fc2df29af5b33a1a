// Stand-in for the service-desk platform's V3 API dispatcher: finds the entity of a path, authorises the call and hands it to the entity's handler.
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIExecutor {
    private static final Logger LOGGER = Logger.getLogger(APIExecutor.class.getName());

    /**
     * Runs one V3 API call. path: "/accounts/5" (with or without "/api/v3"); inputData: the whole
     * input_data (may be null); internal: a call the code makes itself (not from a client).
     * The answer is in the returned request's er (getResultJSON).
     */
    public static APIRequest execute(String path, EntityOperation operation, JSONObject inputData, Long userId, boolean internal, Map<String, String[]> params) {
        APIRequest apiRequest = new APIRequest();
        apiRequest.operation = operation;
        apiRequest.userId = userId;
        apiRequest.isInternalReq = internal;
        apiRequest.requestPolicy.fromClient = !internal;
        apiRequest.fromWebClient = false;
        apiRequest.reqPath = path;
        return execute(apiRequest, inputData, params);
    }

    /** Runs a request whose operation, user, flags and reqPath are already set. */
    public static APIRequest execute(APIRequest apiRequest, JSONObject inputData, Map<String, String[]> params) {
        EntityLocator.URIParseResult parsed = EntityLocator.getURIParseResult(apiRequest.reqPath);
        apiRequest.firstTokenInPath = parsed.firstTokenInPath;
        apiRequest.entity = parsed.entity;
        apiRequest.entityId = parsed.entityId;
        apiRequest.navigationInfo = parsed.navigationInfo;
        apiRequest.convenienceOperationName = parsed.convenienceOperationName;
        return run(apiRequest, inputData, params);
    }

    /** Runs a call on an entity named in the registry, under the parents in nav (null for a top-level entity). */
    public static APIRequest execute(Entity entity, Long entityId, NavigationInfo nav, String convenienceOperationName, EntityOperation operation, JSONObject inputData, Long userId, boolean internal) {
        APIRequest apiRequest = new APIRequest();
        apiRequest.operation = operation;
        apiRequest.userId = userId;
        apiRequest.isInternalReq = internal;
        apiRequest.requestPolicy.fromClient = !internal;
        apiRequest.entity = entity;
        apiRequest.entityId = entityId;
        apiRequest.navigationInfo = nav;
        apiRequest.convenienceOperationName = convenienceOperationName;
        StringBuilder path = new StringBuilder();
        for (NavigationInfo n = nav; n != null; n = n.getGrandParentInfo()) {
            path.insert(0, "/" + n.getParentEntity().getPluralName() + "/" + n.getParentId());
        }
        if (entity != null) {
            path.append('/').append(entity.getPluralName());
        }
        if (entityId != null) {
            path.append('/').append(entityId);
        }
        if (convenienceOperationName != null) {
            path.append('/').append(convenienceOperationName);
        }
        apiRequest.reqPath = path.toString();
        apiRequest.firstTokenInPath = path.length() > 1 ? path.substring(1).split("/")[0] : null;
        return run(apiRequest, inputData, null);
    }

    private static APIRequest run(APIRequest apiRequest, JSONObject inputData, Map<String, String[]> params) {
        APIRequest previous = APIContext.getAPIRequest();
        APIContext.setAPIRequest(apiRequest);
        try {
            Entity entity = apiRequest.entity;
            if (entity == null) {
                throw new SDPAPIException("Invalid URL", 4007, null);
            }
            apiRequest.er = new EntityOrRelationshipResponse(entity.getName());
            Long[] ids = idsOf(inputData, params);
            apiRequest.bulkOperation = ids != null && ids.length > 1;
            apiRequest.inputData = new InputData(inputData, entity, apiRequest.entityId, ids, params);
            if (entity.getFieldByName("associated_account_groups") != null && (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE)) {
                // account groups given to an entity that does not keep them become its accounts
                com.adventnet.mspdesk.util.MSPAGMappingUtil.getInstance(entity).loadAccIdsOfAccGroupsInInputData(apiRequest);
            }
            if (apiRequest.operation == EntityOperation.ADD) {
                // The bean being added is known from the input before any handler hook runs.
                EntityBeanObject given = apiRequest.inputData.getBeanObjectInInput();
                apiRequest.inputData.setCurrentBeanObject(given != null ? given : entity.getNewBeanObject());
            }
            APIHandler handler = entity.getHandlerInstance();
            DefaultEntityHandler entityHandler = (DefaultEntityHandler) handler;
            apiRequest.navigationInfo = entityHandler.modifyNavigationInfo(apiRequest.entityId, apiRequest.navigationInfo);
            apiRequest.authInfo = new AuthInfo(entity, apiRequest.operation);
            apiRequest.authInfo.parentInfo = apiRequest.navigationInfo;
            apiRequest.authInfo.operationName = apiRequest.convenienceOperationName;
            if ("allowed_values".equals(apiRequest.convenienceOperationName)) {
                // The values a field may take are asked of its entity's handler for that field.
                JSONObject in = apiRequest.inputData.getInputJSON();
                String field = in != null && in.has("field") ? in.optString("field") : params != null && params.get("field") != null ? params.get("field")[0] : null;
                apiRequest.authInfo.referringField = field == null ? null : entity.getFieldByName(field);
            }
            if (!apiRequest.requestPolicy.skipAuthorization) {
                EntityBeanObject stored = entityHandler.getStoredBean(apiRequest);
                if (apiRequest.entityId != null && stored == null && apiRequest.convenienceOperationName == null) {
                    throw new SDPAPIException("Invalid id", 4007, "id");
                }
                if (apiRequest.operation != EntityOperation.ADD) {
                    apiRequest.authInfo.oldBean = stored;
                }
                // A named operation that acts (not a read) edits or deletes no stored record itself: no record is given, as when
                // the handlers authorise their named operations (the record stays in authInfo.oldBean).
                EntityBeanObject eob = apiRequest.convenienceOperationName != null && apiRequest.operation != EntityOperation.GET ? null : stored;
                if (!handler.isAuthorized(apiRequest.authInfo, new JSONArray(), eob, apiRequest)) {
                    throw new SDPAPIException("Not allowed", 4002, null);
                }
            }
            apiRequest.result = entityHandler.processRequest(apiRequest);
            if (apiRequest.result != null && apiRequest.result.er != null) {
                apiRequest.er = apiRequest.result.er;
            }
        } catch (Exception e) {
            if (!(e instanceof SDPAPIException)) {
                LOGGER.log(Level.SEVERE, "V3 API call " + apiRequest.operation + " " + apiRequest.reqPath + " failed", e);
            }
            EntityMessages em = new EntityMessages(apiRequest.userId);
            em.addFailure(e);
            apiRequest.er = new EntityOrRelationshipResponse(apiRequest.entity == null ? "api" : apiRequest.entity.getName());
            apiRequest.er.addMessages(em);
            apiRequest.result = new APIResult(apiRequest.er);
        } finally {
            APIContext.setAPIRequest(previous);
        }
        return apiRequest;
    }

    private static Long[] idsOf(JSONObject inputData, Map<String, String[]> params) {
        String idList = params != null && params.get("ids") != null ? params.get("ids")[0] : null;
        if (idList == null && inputData != null && inputData.has("ids")) {
            idList = inputData.get("ids").toString().replaceAll("[\\[\\]\" ]", "");
        }
        if (idList == null || idList.isEmpty()) {
            return null;
        }
        String[] parts = idList.split(",");
        Long[] ids = new Long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            ids[i] = Long.valueOf(parts[i].trim());
        }
        return ids;
    }
}
