// Stand-in for the service-desk platform's O365Util: the Office 365 link; that service can't be reached here, so
// details pass through unsaved.
package com.calvodex.servicedesk.setup.util;

import org.json.JSONObject;

public class O365Util {
    public JSONObject saveO365Details(String entityName, JSONObject jsonDetail, String operation, Long id) throws Exception {
        return jsonDetail;
    }

    public void updateO365DiscoveryData(Long accountId, JSONObject jsonObject) throws Exception {
    }
}
