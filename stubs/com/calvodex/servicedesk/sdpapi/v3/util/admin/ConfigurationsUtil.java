// Stand-in for the service-desk platform's ConfigurationsUtil: the request settings the V3 API's configurations call answers.
package com.calvodex.servicedesk.sdpapi.v3.util.admin;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigurationsUtil {
    private static ConfigurationsUtil instance;

    public static synchronized ConfigurationsUtil getInstance() throws Exception {
        if (instance == null) {
            instance = (ConfigurationsUtil) com.calvodex.sdpod.v3api.utils.V3Overrides.newInstance(ConfigurationsUtil.class);
        }
        return instance;
    }

    /** The platform's own request settings: none are kept here, so an empty object for the MSP layer to fill. */
    public JSONObject getRequestConfigJson(JSONArray fieldsRequired) throws Exception {
        return new JSONObject();
    }
}
