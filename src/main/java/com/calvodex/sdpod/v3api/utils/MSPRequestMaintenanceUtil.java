/*
 * Adds MSP handling on top of RequestMaintenanceUtil and exposes a single shared instance. The
 * instance comes from a lazily loaded holder class, which asks ServiceDeskUtil for the object
 * registered under REQUEST_MAINTENANCE_UTIL and builds a plain MSPRequestMaintenanceUtil when none
 * is registered. Service desk errors are turned into entity messages by passing their error code
 * to MSPPMTaskUtil. Authorization is skipped for policies that request it or for the system user,
 * and otherwise left to the parent class.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.util.MSPPMTaskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPRequestMaintenanceUtil extends RequestMaintenanceUtil
{
    private static final Logger LOGGER = Logger.getLogger(MSPRequestMaintenanceUtil.class.getName());

    /**
     * The holder class is loaded, and its static block run, only on the first call here; JVM class
     * initialisation runs that block once, even when threads race.
     */
    public static MSPRequestMaintenanceUtil getInstance() {
        return ObjectHolder.instance;
    }


    private static class ObjectHolder {

        static {
            try {
                ServiceDeskUtil.getInstance();
                instance = (MSPRequestMaintenanceUtil) ServiceDeskUtil.getUtilClassInstance("REQUEST_MAINTENANCE_UTIL",null);
                if(ObjectHolder.instance == null)
                {
                    instance = new MSPRequestMaintenanceUtil();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Unable to instantiate class for MSPRequestMaintenanceUtil:", e);
            }
        }

        /**
         * This field has no initializer, so the value assigned in the static block above is not
         * overwritten when initialisation reaches this declaration.
         */
        public static MSPRequestMaintenanceUtil instance;
    }

    protected void handleMaintenanceServiceDeskException(EntityMessages em,ServiceDeskException exception)
    {
        // Only the numeric error code is forwarded, not the exception's message or cause.
        int errorCode = exception.getErrorCode();
        MSPPMTaskUtil.getInstance().handleEntityMessageForError(em, errorCode);
    }
    @Override
    public Boolean isAuthorized(EntityBeanObject eob, APIRequest apiRequest, AuthInfo info) throws Exception
    {
        // Short-circuit order means the system-user check runs only when the request policy does
        // not already skip authorization.
        if(apiRequest.requestPolicy.skipAuthorization || ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
            return true;
        }else{
            return super.isAuthorized(eob,apiRequest, info);
        }
    }
}
