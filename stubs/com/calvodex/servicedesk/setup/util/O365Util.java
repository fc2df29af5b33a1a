// Stand-in for the service-desk platform's O365Util: the Office 365 link; that service can't be reached here, so
// details pass through unsaved and a discovery fetches no user.
package com.calvodex.servicedesk.setup.util;

import org.json.JSONObject;

public class O365Util {
    private static O365Util instance;

    /** The instance the platform hands out: the MSP class registered for it (v3api-overrides.properties), else this class. */
    public static synchronized O365Util getInstance() throws Exception {
        if (instance == null) {
            instance = (O365Util) com.calvodex.sdpod.v3api.utils.V3Overrides.newInstance(O365Util.class);
        }
        return instance;
    }

    public JSONObject saveO365Details(String entityName, JSONObject jsonDetail, String operation, Long id) throws Exception {
        return jsonDetail;
    }

    public void updateO365DiscoveryData(Long accountId, JSONObject jsonObject) throws Exception {
    }
}
