// Stand-in for the service-desk platform's APIRequest: one V3 API call on its way through the framework.
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;
import java.util.Map;

public class APIRequest {
    public Entity entity;
    public Long entityId;
    public EntityOperation operation;
    public String convenienceOperationName;
    public Long userId;
    public InputData inputData;
    public NavigationInfo navigationInfo;
    public AuthInfo authInfo;
    public EntityOrRelationshipResponse er;
    public APIResult result;
    public boolean isInternalReq;
    public boolean beginNewTxn = true;
    public String firstTokenInPath;
    public String reqPath;
    public boolean fromWebClient;
    public boolean bulkOperation;
    public RequestPolicy requestPolicy = new RequestPolicy();
    private final Map<String, Object> transientValues = new HashMap<>();

    public static class RequestPolicy {
        public boolean skipAuthorization;
        public boolean fromClient;
    }

    /** A request the framework makes for a field of another request (e.g. an account's default_site). */
    public static class SubApiRequest extends APIRequest {
        public Field parentField;
        private final APIRequest parentRequest;

        public SubApiRequest(APIRequest parentRequest, Field parentField) {
            this.parentRequest = parentRequest;
            this.parentField = parentField;
            this.userId = parentRequest.userId;
            this.isInternalReq = true;
        }

        public APIRequest getParentRequest() {
            return parentRequest;
        }

        @Override
        public boolean isSubRequest() {
            return true;
        }
    }

    public String getEntityOrRelationshipName() {
        return entity == null ? null : entity.getName();
    }

    public Object getTransientValue(String key) {
        return transientValues.get(key);
    }

    public void setTransientValue(String key, Object value) {
        transientValues.put(key, value);
    }

    public boolean isFromWebClient() {
        return fromWebClient;
    }

    public boolean isBulkOperation() {
        return bulkOperation;
    }

    public boolean isInternalCall() {
        return isInternalReq;
    }

    public boolean isSubRequest() {
        return false;
    }

    // Each write of the persistence replacement commits on its own; there is no wider transaction to open or close.
    public void beginTxn() {
    }

    public void commitTxn() {
    }

    public void endTxn() {
    }
}
