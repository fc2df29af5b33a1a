// Stand-in for the service-desk platform's EntityLocator: parses a V3 API path into entity, id and parents.
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public class EntityLocator {
    public static class URIParseResult {
        public Entity entity;
        public Long entityId;
        public NavigationInfo navigationInfo;
        public String convenienceOperationName;
        public String firstTokenInPath;
    }

    /**
     * "/api/v3/requests/5/worklogs/7/_links": plural names alternate with ids; a last token that is
     * not a registered entity is a named (convenience) operation.
     */
    public static URIParseResult getURIParseResult(String uri) {
        String path = uri;
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        int v3 = path.indexOf("/api/v3/");
        if (v3 >= 0) {
            path = path.substring(v3 + "/api/v3/".length());
        }
        String[] tokens = path.replaceAll("^/+|/+$", "").split("/");
        URIParseResult result = new URIParseResult();
        if (tokens.length == 0 || tokens[0].isEmpty()) {
            return result;
        }
        result.firstTokenInPath = tokens[0];
        StringBuilder pathSoFar = new StringBuilder();
        NavigationInfo nav = null;
        Entity current = null;
        Long currentId = null;
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i];
            if (i % 2 == 0) {
                String candidate = pathSoFar.length() == 0 ? token : pathSoFar + "/" + token;
                Entity e = Entity.getByPath(candidate);
                if (e == null) {
                    result.convenienceOperationName = token;
                    break;
                }
                if (current != null) {
                    nav = new NavigationInfo(current, currentId, nav);
                }
                current = e;
                currentId = null;
                pathSoFar.setLength(0);
                pathSoFar.append(candidate);
            } else {
                try {
                    currentId = Long.valueOf(token);
                } catch (NumberFormatException nfe) {
                    result.convenienceOperationName = token;
                    break;
                }
            }
        }
        result.entity = current;
        result.entityId = currentId;
        result.navigationInfo = nav;
        return result;
    }
}
