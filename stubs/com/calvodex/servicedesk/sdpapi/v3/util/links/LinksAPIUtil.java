// Stand-in for the service-desk platform's LinksAPIUtil: the operations (links) a request offers its user.
package com.calvodex.servicedesk.sdpapi.v3.util.links;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;

import org.json.JSONArray;
import org.json.JSONObject;

public class LinksAPIUtil {
    private static LinksAPIUtil instance;

    public static synchronized LinksAPIUtil getInstance() throws Exception {
        if (instance == null) {
            instance = (LinksAPIUtil) com.calvodex.sdpod.v3api.utils.V3Overrides.newInstance(LinksAPIUtil.class);
        }
        return instance;
    }

    /** The platform's own links: none here, an empty list for the MSP layer to fill. */
    public JSONArray getRequestLinksDetails(Long woId, boolean isTech, Long userId, DataObject woDO, WorkOrder woBean) throws Exception {
        return new JSONArray();
    }

    /** Adds {name, method} to the links. */
    protected void addEntryForJSONObject(String name, String method, JSONArray links) {
        JSONObject link = new JSONObject();
        link.put("name", name);
        link.put("method", method);
        links.put(link);
    }
}
