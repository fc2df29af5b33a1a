// Stand-in for the service-desk platform's DCTechnicianUtil: technicians of the endpoint manager (DC).
package com.calvodex.servicedesk.setup.util;

public class DCTechnicianUtil {
    private static DCTechnicianUtil instance;

    /** The instance the platform hands out: the MSP class registered for it (v3api-overrides.properties), else this class. */
    public static synchronized DCTechnicianUtil getInstance() throws Exception {
        if (instance == null) {
            instance = (DCTechnicianUtil) com.calvodex.sdpod.v3api.utils.V3Overrides.newInstance(DCTechnicianUtil.class);
        }
        return instance;
    }

}
