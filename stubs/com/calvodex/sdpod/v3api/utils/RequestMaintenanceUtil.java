// Stand-in for the service-desk platform's RequestMaintenanceUtil: preventive maintenance (scheduled requests).
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

public class RequestMaintenanceUtil {
    public Boolean isAuthorized(EntityBeanObject eob, APIRequest apiRequest, AuthInfo info) throws Exception {
        return true;
    }

    /** Suspends or resumes the maintenance of a scheduled request; its scheduler does not run here, so there is nothing to stop. */
    public void handleMaintenanceSuspendResume(Long sReqID, boolean suspend, String reason) throws Exception {
    }
}
