// Stand-in for the service-desk platform's APIContext: the V3 API request of the current thread.
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public class APIContext {
    private static final ThreadLocal<APIRequest> CURRENT = new ThreadLocal<>();

    public static APIRequest getAPIRequest() {
        return CURRENT.get();
    }

    public static void setAPIRequest(APIRequest request) {
        if (request == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(request);
        }
    }

    public static Long getLoggedInUserId() {
        APIRequest request = CURRENT.get();
        return request == null ? null : request.userId;
    }

    public static NavigationInfo getNavigationInfo() {
        APIRequest request = CURRENT.get();
        return request == null ? null : request.navigationInfo;
    }
}
